package com.zentetix.miacore.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a ZIP archive and unpacks it into a folder, keeping the paths of its entries.
 */
public class ZipManager {

	/**
	 * Downloads the archive at url and writes its entries under destDir (created when missing),
	 * replacing files of the same name. A null or empty url does nothing; failures are printed and
	 * leave what was unpacked so far.
	 */
	public void downloadAndUnpackZIP(String url, String destDir) {
		if (url == null || url.length() == 0 || destDir == null) {
			return;
		}
		HTTPConnection conn = new HTTPConnection();
		ZipInputStream zis = null;
		try {
			ResponseObject response = conn.doGet(url);
			InputStream is = response.getInputStream();
			// Any status but 200, or a missing body, ends here before destDir is created.
			if (is == null || response.getHttpCode().getCodeValue() != HttpCode.Code.HTTP_OK) {
				return;
			}
			File dest = new File(destDir);
			dest.mkdirs();
			// The trailing separator stops a sibling such as destDir plus "x" from passing the
			// prefix check below.
			String destPath = dest.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(is);
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dest, entry.getName());
				// entries that would land outside destDir ("../") are skipped
				if (!file.getCanonicalPath().startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may hold files without entries for their folders, so parents are made
				// here.
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				try {
					int read;
					// read gives -1 at the end of the current entry, not of the archive.
					while ((read = zis.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					os.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs on every return path, the early ones included.
			conn.closeGetConnection();
		}
	}
}
