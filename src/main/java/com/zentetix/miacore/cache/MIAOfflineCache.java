/*
 * Keeps one named cache of content files in a folder under the app's storage. It uses external
 * storage when the platform allows it and it is writable, and internal storage otherwise. Content
 * is written and read by content id, either directly or through the CacheAllocator and
 * CacheRetriever tasks, which call back into this object. When a direct read finds no file, the
 * folder is seeded from a bundled asset whose name matches the cache id. warmUpContents replaces
 * the contents with files downloaded and unzipped from a URL, and optional Cacheable callbacks
 * report the outcome.
 */
package com.zentetix.miacore.cache;

import android.content.Context;
import android.content.res.AssetManager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SettingsModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.storage.SimpleStorage;
import com.zentetix.miacore.storage.Storage;
import com.zentetix.miacore.storage.helpers.OrderType;
import com.zentetix.miacore.utils.FileUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;

public class MIAOfflineCache {

    private final String baseFolder;

    private Context context;
    private Storage storage;
    private String id;

    public MIAOfflineCache(Context context, String id) {
        this.context = context;
        this.id = id;
        // The storage and the folder prefix are chosen by the same condition, so they always
        // match. On external storage the prefix ends with a separator; on internal storage it is
        // the bare app name, so the folder path is the app name followed directly by the id.
        this.storage = !Utils.isVersionUnsafeForExternalStorage() && SimpleStorage.isExternalStorageWritable()
                ? SimpleStorage.getExternalStorage()
                : SimpleStorage.getInternalStorage(this.context);
        this.baseFolder = !Utils.isVersionUnsafeForExternalStorage() && SimpleStorage.isExternalStorageWritable()
                ? context.getResources().getString(R.string.app_name) + File.separator
                : context.getResources().getString(R.string.app_name);
        // Ensures this cache's folder exists before any read or write uses it.
        this.storage.createDirectory(this.baseFolder + id);
    }

    public String getId() { return id; }

    /**
     * Returns at once while the write happens on a background thread, so an immediate getContent
     * may not see the new bytes yet.
     */
    public void setContent(byte[] data, String contentId) {

        CacheAllocator cacheAllocator = new CacheAllocator(data, contentId);
        cacheAllocator.execute(this);
    }

    public void updateContentOfFile(byte[] data, String contentId) {
        // Any existing file is deleted first so that the new bytes replace it instead of depending
        // on how createFile treats an existing name.
        if (this.storage.isFileExist(this.baseFolder + this.id, contentId)) {
            this.storage.deleteFile(this.baseFolder + this.id, contentId);
        }
        this.storage.createFile(this.baseFolder + this.id, contentId, data);
    }


    public byte[] getContent(String contentId, Cacheable... cacheable) {


        byte[] data = null;
        // Exactly one non-null callback selects the asynchronous path, which returns null now and
        // delivers the bytes later. With no callback the varargs array is empty rather than null,
        // and the read runs synchronously.
        if ((cacheable != null) && (cacheable.length == 1) && (cacheable[0] != null)) {
            CacheRetriever cacheRetriever = new CacheRetriever(contentId, cacheable[0]);
            cacheRetriever.execute(this);
        } else {
            Logger.onChannel(Channel.DEBUG, "# have i a folder named " + this.baseFolder + this.id + " with a file named " + contentId + " ?");

            if (this.storage.isFileExist(this.baseFolder + this.id, contentId)) {
                Logger.onChannel(Channel.DEBUG, "# i already have that cached data! 1");
                data = this.storage.readFile(this.baseFolder + this.id, contentId);
                Logger.onChannel(Channel.DEBUG, "# returned " + (data != null ? data.length : 0) + " bytes from cache. 2");
            } else {
                Logger.onChannel(Channel.DEBUG, "# trying to retrieve data from assets.");
                // The boolean result is ignored here; the second existence check below is what
                // tells whether seeding produced the file.
                warmUpFromAssets(this.id);
            }

            if ((data == null) && this.storage.isFileExist(this.baseFolder + this.id, contentId)) {
                Logger.onChannel(Channel.DEBUG, "# i already have that cached data! 2");
                data = this.storage.readFile(this.baseFolder + this.id, contentId);
                Logger.onChannel(Channel.DEBUG, "# returned " + (data != null ? data.length : 0) + " bytes from cache. 2");
            }

            Logger.onChannel(Channel.DEBUG, "# size of cached data is : " + (data != null ? data.length : 0) );
        }

        return data;
    }

    public String getPath(String contentId) {
        return this.storage.isFileExist(this.baseFolder + this.id, contentId)
                ? this.storage.getFile(this.baseFolder + this.id, contentId).getAbsolutePath()
                : null;
    }

    public void warmUpContents(String tempDirectory, String cacheDirectory, SettingsModel.OfflineCache cacheableObject, Cacheable... cacheable) {
        // Downloads the archive at the entry's URL and unzips it into a temporary folder; the
        // cache is replaced only when the returned code is OK.
        MIACacheError mcacheError = FileUtils.downloadFileAndUnzip(this.storage, this.baseFolder + tempDirectory, cacheableObject.getUrl());

        if (mcacheError.getCodeValue() == MIACacheError.Code.OK) {
            // flushContents acts on this cache's id folder before the downloaded files are moved
            // into the cacheDirectory folder.
            this.flushContents();
            List<File> miacontents = this.storage.getFiles(this.baseFolder + tempDirectory, OrderType.NAME);
            for (File mf : miacontents) {
                this.storage.move(mf, this.baseFolder + cacheDirectory, mf.getName());
            }
            this.storage.deleteDirectory(this.baseFolder + tempDirectory);
            if ((cacheable != null) && (cacheable.length == 1) && (cacheable[0] != null)) cacheable[0].onWarmed(Cacheable.Result.CORRECTLY_EXTERNALLY);
        } else {
            // On failure the cache folder is only ensured to exist, keeping its current contents.
            this.storage.createDirectory(this.baseFolder + cacheDirectory);
            if ((cacheable != null) && (cacheable.length == 1) && (cacheable[0] != null)) cacheable[0].onWarmed(Cacheable.Result.ERROR);
        }
    }

    /**
     * Searches the top-level asset names for one that equals cacheId, ignoring case, begins with
     * the user_id string resource and splits into exactly two parts on '.'. The first such entry
     * is copied into the base folder and the copy result is returned. An exception on one entry is
     * printed and the loop moves on. The method returns false when nothing matches or when listing
     * the assets fails.
     */
    private boolean warmUpFromAssets(String cacheId, Cacheable... mc) {

        Logger.onChannel(Channel.DEBUG, "# warming up from assets.");

        AssetManager assetManager = this.context.getAssets();
        String [] localCaches = new String[0];

        try {
            localCaches = assetManager.list("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.onChannel(Channel.DEBUG, "# i have " + localCaches.length + " caches");

        for (String mLocalCache : localCaches) {

            Logger.onChannel(Channel.DEBUG, "# checking for cache : " + mLocalCache + "; it is equal to " + cacheId + " ?");

            try {
                if (mLocalCache.equalsIgnoreCase(cacheId)
                        && mLocalCache.startsWith(this.context.getResources().getString(R.string.user_id))) {

                    // asset folder named <service>.<channel>
                    StringTokenizer stc = new StringTokenizer(mLocalCache, ".");
                    if (stc.countTokens() == 2) {
                        String mCacheService = stc.nextToken();
                        String mCacheIdentifier = stc.nextToken();
                        Logger.onChannel(Channel.DEBUG, "# found a channel locally: {" + mCacheService + ", " + mCacheIdentifier + "}");

                        boolean correctlyInternally = FileUtils.copyAssetTo(this.context, mLocalCache, this.storage, this.baseFolder);
                        if (correctlyInternally && (mc != null) && (mc.length == 1) && (mc[0] != null)) {
                            mc[0].onWarmed(Cacheable.Result.CORRECTLY_INTERNALLY);
                        }

                        return correctlyInternally;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Passes true to the storage's createDirectory for this cache's id folder; warmUpContents
     * calls it before filling the folder from a download.
     */
    public void flushContents() {
        this.storage.createDirectory(this.baseFolder + this.id, true);
    }

}
