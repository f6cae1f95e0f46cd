/*
 * Resolves the app's storage folders under one base directory, chosen once when the object is
 * built. The base is a folder named after the app on external storage when
 * Utils.isVersionUnsafeForExternalStorage() is false and external media is mounted; otherwise it
 * is the internal files directory. Each getter appends a fixed subfolder to basedir, creates it
 * with mkdirs if it does not exist, and returns it as a String or a File. getInstance builds one
 * shared instance on its first call and hands that same object back afterwards. Only the temp
 * getters check whether mkdirs succeeded.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.io.File;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class PathManager {
	/**
	 * Shared instance, assigned by the first getInstance call.
	 */
	public static PathManager instance = null;

	/**
	 * Kept only for getRawUri's package name.
	 */
	public Context ctx = null;
	
	/**
	 * Set once in the constructor and never reassigned, so a later change in storage state does
	 * not move any folder.
	 */
	private String basedir = "";

    private PathManager(final Context ctx){
    	this.ctx = ctx;

        // Both checks must pass to use external storage; if either fails, the app-private files
        // directory is used instead.
        if( !Utils.isVersionUnsafeForExternalStorage() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        	basedir = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+ctx.getResources().getString(R.string.app_name);
        else
        	basedir = ctx.getFilesDir().getAbsolutePath();
    }

    /**
     * getAbsolutePath drops the trailing slash, so a base of "/data/x/files" yields
     * "/data/x/files/conf".
     */
    public String getConfPath() {
    	String folderPath=basedir+"/conf/";
        File f=new File(folderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }
    
    public String getDBPath() {
    	String folderPath=basedir+"/database/";
        File f=new File(folderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }
    
    public String getImgDir() {
    	String folderPath=basedir+"/images/";
        File f=new File(folderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }
    
    /**
     * Same folder as getImgDir, returned as a File for callers that need one.
     */
    public File getImgDirFile() {
    	String folderPath=basedir+"/images/";
        File f=new File(folderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }
    
    public File getCacheDir(){
    	String folderPath = basedir+"/miacache/";
    	File f = new File(folderPath);
    	if (!f.exists()) {
            f.mkdirs();
        }
    	return f;
    }
    
    public File getCacheTmpDir(){
    	String folderPath = basedir+"/miacachetmp/";
    	File f = new File(folderPath);
    	if (!f.exists()) {
            f.mkdirs();
        }
    	return f;
    }
    
    /**
     * path may contain separators, and mkdirs creates every level: "a/b" gives
     * basedir/miacache/a/b.
     */
    public File getCachePath(String path) {
    	String folderPath=basedir+"/miacache/"+path+"/";
        File f=new File(folderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }
    
    /**
     * Only the images folder is created; the file named by filename is not.
     */
    public String getImagePath(String filename){
    	String folderPath=basedir+"/images/";
        File dir=new File(folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File image = new File(dir, filename);
        return image.getAbsolutePath();
    }
    
    public String getAudioDir() {
    	String folderPath=basedir+"/audio/";
    	File f=new File(folderPath);
    	if (!f.exists()) {
    		f.mkdirs();
    	}
    	return f.getAbsolutePath();
    }
    
    public String getCertsDir() {
    	String folderPath=basedir+"/certs/";
    	File f=new File(folderPath);
    	if (!f.exists()) {
    		f.mkdirs();
    	}
    	return f.getAbsolutePath();
    }
    
    public Uri getRawUri( int raw_id ){
    	 return Uri.parse("android.resource://"+ctx.getPackageName()+"/"+raw_id);
    }
    
    public String getFontsDir(){
    	String folderPath=basedir+"/fonts/";
    	File f=new File(folderPath);
    	if (!f.exists()) {
    		f.mkdirs();
    	}
    	return f.getAbsolutePath();
    }
    
    ///Cache of Images

    public String getImgCacheDir() {
    	String folderPath=basedir+"/imagecache/";
    	File f=new File(folderPath);
    	if (!f.exists()) {
    		f.mkdirs();
    	}
    	return f.getAbsolutePath();
    }
    
    /**
     * Unlike the other getters, this one returns null when the folder is missing and mkdirs fails.
     */
    public String getTempDir() {
    	String folderPath=basedir+"/tmp/";
    	File f=new File(folderPath);
    	if (!f.exists()){
    		if ( ! f.mkdirs() ){
    			return null;
    		}
    	}
    	return f.getAbsolutePath();
    }
    
    public String getTempFile(String name) {
    	// A null from getTempDir, after a failed mkdirs, is returned to the caller as null.
    	String folderPath=this.getTempDir();
    	if (folderPath == null) {
    		return null;
    	}
    	File f=new File(folderPath);
    	if (!f.exists()){
    		if ( ! f.mkdirs() ){
    			return null;
    		}
    	}
    	// The file itself is not created; name "session" gives ".../tmp/session.dat".
    	return f.getAbsolutePath()+"/"+name+".dat";
    }
    
    public String getDownloadsPath(String filename){
    	// Uses the public Downloads folder, independent of basedir, and creates nothing.
    	File downloadsFolder = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
        File image = new File(downloadsFolder, filename);
        return image.getAbsolutePath();
    }

	/**
	 * ctx is used only on the first call; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static PathManager getInstance(Context ctx) {
		if(instance == null){
			instance = new PathManager(ctx);
		}
		return instance;
	}
}
