package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.zentetix.miacore.cache.MIACacheError;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * FileUtils is a class that helps you to do some basic file operation with files ans directories.
 */
public class FileUtils {


    /**
     * Remove all files from directory with given path
     *
     * @param directoryPath {String} directory path
     */
    public static void  flushDirectory(String directoryPath){
        if (directoryPath!=null) {
            flushDirectory(new File(directoryPath));
        }
    }


    /**
     * Remove all files from directory with given File object
     *
     * @param directory {File} directory
     */
    public static void  flushDirectory(File directory){
        if(directory != null && directory.exists()) {
            for (File file : directory.listFiles()) {
                if (file.isDirectory()) {
                    flushDirectory(file);
                }
                file.delete();
            }
        }
    }


    /**
     * Create a directory with given path name
     *
     * @param fullDirectoryName {String} directory name with full path
     * @return is directory created with success
     */
    public static boolean createDirectory(String fullDirectoryName) {
        boolean ret = false;
        if (fullDirectoryName != null) {
            ret = createDirectory(new File(fullDirectoryName));
        }
        return ret;
    }

    /**
     * Create a directory with given path name
     *
     * @param directory {File} directory name with full path
     * @return is file created with success
     */
    public static boolean createDirectory(File directory) {
        boolean isCreated = false;
        if (directory != null) {
            isCreated = directory.mkdir();
        }
        return isCreated;
    }

    /**
     * Create a directory and its parents with given path name
     *
     * @param fullDirectoryName {String} directory name with full path
     * @return is directory created with success
     */
    public static boolean createDirectoryWithParentFolders(String fullDirectoryName) {
        boolean ret = false;
        if (fullDirectoryName != null) {
            ret = createDirectoryWithParentFolders(new File(fullDirectoryName));
        }
        return ret;
    }

    /**
     * Create a directory and its parents with given File object
     *
     * @param directory {File} directory with full path
     * @return is directory created with success
     */
    public static boolean createDirectoryWithParentFolders(File directory) {
        boolean isCreated = false;
        if (directory != null) {
            isCreated = directory.mkdirs();
        }
        return isCreated;
    }

    /**
     * Create empty file with given path and name without extension
     *
     * @param fullFileName {String} directory name with full path
     * @return is file created with success
     */
    public static boolean createEmptyFile(String fullFileName) {
        boolean ret = false;
        if (fullFileName != null) {
            ret = createEmptyFile(new File(fullFileName));
        }
        return ret;
    }

    /**
     * Create empty with given File object without extension
     *
     * @param file {File} directory name with full path
     * @return is file created with success
     */
    public static boolean createEmptyFile(File file) {
        boolean isCreated = false;
        if (file != null) {
            try {
                isCreated = file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isCreated;
    }


    /**
     * Create empty file with given path and name without extension
     *
     * @param path {String} directory path
     * @param fileName {String} file name
     * @return is file created with success
     */
    public static boolean createEmptyFile(String path, String fileName) {
        boolean ret = false;
        if (path != null && fileName != null) {
            ret = createEmptyFile(new File(path, fileName));
        }
        return ret;
    }

    /**
     * Create empty file with given path, name and extension
     *
     * @param path {String} directory path
     * @param fileName {String} file name
     * @return is file created with success
     */
    public static boolean createEmptyFile(String path, String fileName, String extension) {
        boolean ret = false;
        if (path != null && fileName != null && extension != null ) {
            ret = createEmptyFile(path, fileName+extension);
        }
        return ret;
    }


    /**
     * Checking is file exists with give path and name
     *
     * @param fileFullName full file name with path
     * @return is file exists
     */
    public static boolean fileExists(String fileFullName) {
        boolean ret = false;
        if (fileFullName != null) {
            ret = fileExists(new File(fileFullName));
        }
        return ret;
    }

    /**
     * Checking is file exists for given File object
     *
     * @param file {File} file
     * @return is file exists
     */
    public static boolean fileExists(File file) {
        boolean ret = false;
        try {
            if (file != null) {
                ret = file.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Checking is file exists with give path and name
     *
     * @param path path without / in the end
     * @param fileName file name with extension
     * @return is file exists
     */
    public static boolean fileExists(String path, String fileName) {
        boolean isExist = false;
        if (path != null && fileName != null) {
            isExist = fileExists(new File(path, fileName));
        }
        return isExist;
    }

    /**
     * Checking is file exists with give object and name3
     *
     * @param path {String} path without / in the end
     * @param fileName {String} file name
     * @param fileType {String} file extension
     * @return is file exists
     */
    public static boolean fileExists(String path, String fileName, String fileType) {
        boolean isExist = false;
        if (path != null && fileName != null && fileType != null) {
            isExist = fileExists(path, fileName + fileType);
        }
        return isExist;
    }


    /**
     * Checking is file object represents the directory
     *
     * @param fullFileName {String} full file name with path
     * @return is file object represents the directory
     */
    public static boolean isFileDirectory(String fullFileName) {
        boolean isDirectory = false;
        if (fullFileName != null) {
            isDirectory = isFileDirectory(new File(fullFileName));
        }
        return isDirectory;
    }

    /**
     * Checking is file object represents the directory
     *
     * @param file {File} file
     * @return is file object represents the directory
     */
    public static boolean isFileDirectory(File file) {
        boolean isDirectory = false;
        try {
            if (file != null){
                isDirectory = file.isDirectory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDirectory;
    }

    /**
     * Checking is file object represents the directory
     *
     * @param path {String} path without / in the end
     * @param fileName {String} file name
     * @return is file object represents the directory
     */
    public static boolean isFileDirectory(String path, String fileName) {
        boolean isDirectory = false;
        if (path != null && fileName != null) {
            isDirectory = isFileDirectory(new File(path, fileName));
        }
        return isDirectory;
    }

    /**
     * Checking is file object represents the directory
     *
     * @param path {String} path without / in the end
     * @param fileName {String} file name
     * @param fileType {String} file extension
     * @return is file object represents the directory
     */
    public static boolean isFileDirectory(String path, String fileName, String fileType) {
        boolean isDirectory = false;
        if (path != null && fileName != null && fileType != null) {
            isDirectory = isFileDirectory(path, fileName + fileType);
        }
        return isDirectory;
    }



    /**
     * Copy all the assets (files and folders) to the external storage manager, deleting old assets if the file exists already
     *
     * @param context The application context
     * @param path assets path
     * @param storage the storage manager
     * @param basePath storage path
     * @return true on success, false otherwise
     */
    public static boolean copyAssetTo(Context context, String path, Storage storage, String basePath){
        boolean result = true;
        try {
            storage.createDirectory(basePath+path, true);
            AssetManager assetManager = context.getAssets();
            String files[] = assetManager.list(path);
            for(String filename : files) {
                InputStream in = null;
                try {
                    in = assetManager.open(path + File.separator + filename);
                    byte[] data = IOUtils.toByteArray(in);
                    boolean isFileExists = storage.isFileExist(basePath + path, filename);
                    if(isFileExists){
                        storage.deleteFile(basePath + path, filename);
                    }
                    result &= storage.createFile(basePath + path, filename, data);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                finally {
                    if(in!=null){
                        in.close();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static MIACacheError downloadFileAndUnzip(Storage storage, String path, String url){
        MIACacheError ret = new MIACacheError(MIACacheError.Code.NULL);

        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            int contentLength = urlConnection.getContentLength();
            ret = new MIACacheError(urlConnection.getResponseCode());
            DataInputStream stream = new DataInputStream(urlConnection.getInputStream());
            byte[] buffer = IOUtils.toByteArray(stream);
            contentLength = buffer.length;
            stream.close();

            Logger.onChannel(Channel.DEBUG, "# url connection readed " + contentLength + " bytes, and code response is " + ret.toString());

            if(contentLength>0 && ret.getCodeValue() == MIACacheError.Code.OK){
                try {
                    Logger.onChannel(Channel.DEBUG, "# unzipping file...");
                    storage.createDirectory(path, true);
                    ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(buffer));

                    ZipEntry entry;

                    // while there are entries I process them
                    while ((entry = zipInputStream.getNextEntry()) != null) {
                        try {
                            if (!isInsideDirectory(path, entry.getName())) {
                                Logger.onChannel(Channel.DEBUG, "# skipped entry " + entry.getName() + " outside of " + path);
                                continue;
                            }
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            int count;
                            byte data[] = new byte[1024];
                            while ((count = zipInputStream.read(data)) != -1) {
                                out.write(data, 0, count);
                            }
                            storage.createFile(path,entry.getName(),out.toByteArray());
                            Logger.onChannel(Channel.DEBUG, "# extracted " + entry.getName() + " to " + path + "/" + entry.getName());
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    zipInputStream.close();
                }catch (Exception e){
                    ret = new MIACacheError(MIACacheError.Code.INTERNAL_ERROR);
                    e.printStackTrace();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    private static boolean isInsideDirectory(String basePath, String entryName) throws IOException {
        File base = new File(basePath).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePrefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        return target.getPath().startsWith(basePrefix);
    }
}
