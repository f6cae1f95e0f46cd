/*
 * Collects appended text in a file named tmpJson in the cache temp directory instead of in memory,
 * then returns it as one string. The constructor creates the file and opens a FileWriter on it,
 * truncating earlier content; the three append overloads write through that writer. dataToString
 * flushes, reads the whole file back and closes the writer.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MIAAppendable implements Appendable {
	private FileWriter writer;
	private File tmpJson = new File(PathManager.getInstance(null).getCacheTmpDir(), "tmpJson");
	
	public MIAAppendable() {
		try {
			tmpJson.createNewFile();
			writer = new FileWriter(tmpJson);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Appendable append(char c) throws IOException {
		writer.append(c);
		return this;
	}

	@Override
	public Appendable append(CharSequence csq) throws IOException {
		writer.append(csq);
		return this;
	}

	@Override
	public Appendable append(CharSequence csq, int start, int end) throws IOException {
		writer.append(csq, start, end);
		return this;
	}

	/**
	 * Closes the writer and drops the file reference, so it must be the last call on an instance.
	 * Read failures, including Errors, are logged and return an empty string.
	 */
	public String dataToString() {
		String data = "";
		
		try {
			// The writer is flushed before this read, so buffered characters are in the file.
			writer.flush();
			data = Utils.fileToString(tmpJson);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			tmpJson = null;
			
			try {
				writer.flush();
				writer.close();
				writer = null;
				System.gc();
			} catch (Exception e) {
			
			}
		}
		
		return data;
	}
	
}
