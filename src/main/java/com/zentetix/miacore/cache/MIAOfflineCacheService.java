/*
 * Keeps a set of per-channel offline caches for one project and records their timestamps in a
 * metadata file. The constructor picks internal or external storage and makes sure the base folder
 * and the metadata file exist. initialize() loads that file and builds one cache per recorded id;
 * it must run before the other methods, since it creates both maps. update() compares remote
 * timestamps with the stored ones and warms outdated caches, getContent, getPath and setContent
 * route requests to the cache whose id is project + "." + channel, and finalizeService() writes
 * the metadata map back to the file.
 */
package com.zentetix.miacore.cache;

import android.content.Context;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SettingsModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.storage.SimpleStorage;
import com.zentetix.miacore.storage.Storage;
import com.zentetix.miacore.utils.Utils;

import java.io.File;

public class MIAOfflineCacheService {

    private Context context;
    private String id;
    /**
     * Both maps use the same cache id. Each place that adds an entry to one map adds a matching
     * entry to the other, so a cache and its metadata travel as a pair.
     */
    private MIAOfflineCacheMap miaOfflineCacheMap;
    private MIAOfflineMetadataMap miaOfflineMetadataMap;
    private Storage storage;
    private final String baseFolder;
    private final String metadataFile;

    public MIAOfflineCacheService(Context context, String projectTagValue) {
        this.context = context;
        this.id = projectTagValue;

        // Falls back to internal storage when Utils flags the OS version or external storage
        // cannot be written. The same test picks baseFolder below, so storage and folder always
        // come from the same branch.
        storage = (Utils.isVersionUnsafeForExternalStorage() || !SimpleStorage.isExternalStorageWritable()) ? SimpleStorage.getInternalStorage(this.context) : SimpleStorage.getExternalStorage();
        // On external storage the folder name gets a trailing separator; the internal branch uses
        // the bare name.
        baseFolder = (Utils.isVersionUnsafeForExternalStorage() || !SimpleStorage.isExternalStorageWritable()) ? this.context.getResources().getString(R.string.app_name) : this.context.getResources().getString(R.string.app_name) + File.separator;
        metadataFile = "__offlinecaches"; // crea un file che tiene traccia del metadata fra i vari cache
        // The full path is only logged; all storage calls take baseFolder relative to the chosen
        // storage.
        String fullPath = storage.getAbsolutePath() + File.separator + baseFolder;
        Logger.onChannel(Channel.DEBUG, "# fullPath : " + fullPath);

        // The directory is created only for a non-empty folder name.
        if (baseFolder.length() > 0) {
            storage.createDirectory(baseFolder, false);
        }

        // Seeding the file with an empty serialized map means a first initialize() reads an empty
        // map instead of a missing file.
        if (!storage.isFileExist(baseFolder, metadataFile)) {
            storage.createFile(baseFolder, metadataFile, MIAOfflineMetadataMap.serialize(new MIAOfflineMetadataMap()));
        }
    }

    /**
     * Replaces both maps with fresh ones, so anything added earlier to this service is dropped.
     * Entries read from the file are added in file order, each with a matching cache. A read or
     * parse failure is printed, and the maps keep whatever was added before it, possibly nothing.
     */
    public void initialize() {
        miaOfflineCacheMap = new MIAOfflineCacheMap();
        miaOfflineMetadataMap = new MIAOfflineMetadataMap();

        String metadataString = null;
        try {
            metadataString = storage.readTextFile(baseFolder, metadataFile);
            MIAOfflineMetadataMap metadataMapFromFile = MIAOfflineMetadataMap.deserialize(metadataString);

            // A null parse result leaves both maps empty.
            if (metadataMapFromFile != null) {
                for (MIAOfflineMetadata miaOfflineMetaData : metadataMapFromFile.getMetadata()) {
                    miaOfflineMetadataMap.add(miaOfflineMetaData);
                    miaOfflineCacheMap.add(new MIAOfflineCache(context, miaOfflineMetaData.getId()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < miaOfflineCacheMap.size(); i++)
            Logger.onChannel(Channel.DEBUG, "# cache : " + miaOfflineCacheMap.getCache().get(i).getId());
        for (int i = 0; i < miaOfflineMetadataMap.size(); i++)
            Logger.onChannel(Channel.DEBUG, "# metadata : " + miaOfflineMetadataMap.getMetadata().get(i).getId() + ", " + miaOfflineMetadataMap.getMetadata().get(i).getTimestamp());
    }

    /**
     * A null array does nothing. Each entry is handled inside its own try, so one bad entry is
     * skipped without stopping the rest.
     */
    public void update(SettingsModel.OfflineCache offline_caches[]) {
        if (offline_caches != null) {
            for (int i = 0; i < offline_caches.length; i++) {
                try {
                    SettingsModel.OfflineCache offline_cache = offline_caches[i];

                    // Entries with no channel or URL, or whose timestamp is "-1" in any letter
                    // case, are skipped. A non-numeric timestamp makes parseLong throw, and the
                    // catch below then skips only that entry.
                    if (offline_cache.getChannel() != null && offline_cache.getUrl() != null && !offline_cache.getTimestamp().equalsIgnoreCase("-1")) { // se esiste un offlinecache collegato
                        final long timestampL = Long.parseLong(offline_cache.getTimestamp());

                        Logger.onChannel(Channel.DEBUG, "# found a channel remotely : {" + offline_cache.getChannel() + ", " + offline_cache.getUrl() + ", " + offline_cache.getTimestamp() + "}");

                        // For project "p" and channel "news" this gives the cache id "p.news" and
                        // the temp directory "temp_p.news".
                        final String cacheDirectory = id + "." + offline_cache.getChannel(); // l'id dell'oggetto MIAOfflineCache
                        final String tempDirectory = "temp" + "_" + cacheDirectory;

                        // A new pair starts with timestamp 1, so any remote timestamp above 1
                        // triggers the warm-up below at once. If only one of the two maps holds
                        // the id, nothing is added here and the next check also fails, so that
                        // channel is not warmed.
                        if (!miaOfflineCacheMap.exists(cacheDirectory) && !miaOfflineMetadataMap.exists(cacheDirectory)) {
                            MIAOfflineCache miaOfflineCache = new MIAOfflineCache(context, cacheDirectory);
                            MIAOfflineMetadata miaOfflineMetadata = new MIAOfflineMetadata(cacheDirectory, 1);
                            miaOfflineCacheMap.add(miaOfflineCache);
                            miaOfflineMetadataMap.add(miaOfflineMetadata);
                        }

                        if (miaOfflineCacheMap.exists(cacheDirectory) && miaOfflineMetadataMap.exists(cacheDirectory)) {
                            // Warm-up runs only when the remote timestamp is strictly newer: a
                            // stored 1 with a remote 5 warms, while a remote 1 does not.
                            if (miaOfflineMetadataMap.get(cacheDirectory).getTimestamp() < timestampL) {
                                Logger.onChannel(Channel.DEBUG, "# timestamp checked:\n - internal: " + miaOfflineMetadataMap.get(cacheDirectory).getTimestamp() + "\n - external: " + timestampL);

                                // The timestamp changes in memory only when the callback reports a
                                // result, and it reaches the file only through finalizeService().
                                miaOfflineCacheMap.get(cacheDirectory).warmUpContents(tempDirectory, cacheDirectory, offline_cache, new Cacheable() {
                                    @Override
                                    public void onWarmed(Result result) {
                                        switch (result) {
                                            // An external fetch stores the remote timestamp. An
                                            // internal result resets it to 1, so any later update
                                            // with a remote timestamp above 1 tries again. Any
                                            // other result leaves the timestamp unchanged.
                                            case CORRECTLY_EXTERNALLY:
                                                miaOfflineMetadataMap.get(cacheDirectory).setTimestamp(timestampL);
                                                break;
                                            case CORRECTLY_INTERNALLY:
                                                miaOfflineMetadataMap.get(cacheDirectory).setTimestamp(1);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onDataRetrieved(byte[] data) {

                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * An unknown channel gets an empty cache plus metadata with timestamp 0, which is below the 1
     * used by update(), and the request then goes to that new cache. A null contentId also takes
     * this creating path. If creating the pair throws, the callback receives null and the method
     * returns.
     */
    public void getContent(String channel, String contentId, Cacheable cacheable) {
        String cacheId = this.id + "." + channel; // l'id dell'oggetto MIAOfflineCache richiesto

        Logger.onChannel(Channel.DEBUG, "########## checking for cache : " + cacheId);
        Logger.onChannel(Channel.DEBUG, "########## cache valid ? " + (cacheId != null));
        Logger.onChannel(Channel.DEBUG, "########## contentId valid ? " + (contentId != null));
        Logger.onChannel(Channel.DEBUG, "########## miaOfflineCacheMap valid ? " + (miaOfflineCacheMap != null));
        Logger.onChannel(Channel.DEBUG, "########## miaOfflineCacheMap.get(cacheId) valid ? " + (miaOfflineCacheMap.get(cacheId) != null));

        // cacheId is built by concatenation and so is never null; the checks that can fail are the
        // contentId check and the cache lookup.
        boolean conditions = cacheId != null && contentId != null && miaOfflineCacheMap != null && miaOfflineCacheMap.get(cacheId) != null;
        if (!conditions) {
            try {
                miaOfflineCacheMap.add(new MIAOfflineCache(context, cacheId));
                miaOfflineMetadataMap.add(new MIAOfflineMetadata(cacheId, 0));
            } catch (Exception e) {
                e.printStackTrace();

                if (cacheable != null) {
                    cacheable.onDataRetrieved(null);
                }
                return;
            }
        }

        miaOfflineCacheMap.get(cacheId).getContent(contentId, cacheable);
    }

    /**
     * Unlike getContent and getPath, this creates no cache: data for an unknown channel or a null
     * contentId is dropped without notice.
     */
    public void setContent(String channel, String contentId, byte[] data) {
        String cacheId = this.id + "." + channel; // l'id dell'oggetto MIAOfflineCache richiesto

        Logger.onChannel(Channel.DEBUG, "########## checking for cache : " + cacheId);
        Logger.onChannel(Channel.DEBUG, "########## cache valid ? " + (cacheId != null));
        Logger.onChannel(Channel.DEBUG, "########## contentId valid ? " + (contentId != null));
        Logger.onChannel(Channel.DEBUG, "########## miaOfflineCacheMap valid ? " + (miaOfflineCacheMap != null));
        Logger.onChannel(Channel.DEBUG, "########## miaOfflineCacheMap.get(cacheId) valid ? " + (miaOfflineCacheMap.get(cacheId) != null));

        boolean conditions = cacheId != null && contentId != null && miaOfflineCacheMap != null && miaOfflineCacheMap.get(cacheId) != null;
        if (conditions) {
            miaOfflineCacheMap.get(cacheId).setContent(data, contentId);
        }
    }

    /**
     * Follows the rules of getContent, including creating a missing pair with timestamp 0, and
     * returns the cache's path for the content. It returns null when creating the pair throws.
     */
    public String getPath(String channel, String contentId) {
        String cacheId = this.id + "." + channel; // l'id dell'oggetto MIAOfflineCache richiesto

        Logger.onChannel(Channel.DEBUG, "########## checking for cache : " + cacheId);
        Logger.onChannel(Channel.DEBUG, "########## cache valid ? " + (cacheId != null));
        Logger.onChannel(Channel.DEBUG, "########## contentId valid ? " + (contentId != null));
        Logger.onChannel(Channel.DEBUG, "########## miaOfflineCacheMap valid ? " + (miaOfflineCacheMap != null));
        Logger.onChannel(Channel.DEBUG, "########## miaOfflineCacheMap.get(cacheId) valid ? " + (miaOfflineCacheMap.get(cacheId) != null));

        boolean conditions = cacheId != null && contentId != null && miaOfflineCacheMap != null && miaOfflineCacheMap.get(cacheId) != null;
        if (!conditions) {
            try {
                miaOfflineCacheMap.add(new MIAOfflineCache(context, cacheId));
                miaOfflineMetadataMap.add(new MIAOfflineMetadata(cacheId, 0));
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }

        return miaOfflineCacheMap.get(cacheId).getPath(contentId);
    }

    /**
     * Writes the in-memory metadata back to the file. Nothing is written if initialize() was never
     * called, because the metadata map is then still null.
     */
    public void finalizeService() {
        Logger.onChannel(Channel.DEBUG, "# finalizing offline cache service");

        if (miaOfflineCacheMap != null) {
            for (int i = 0; i < miaOfflineCacheMap.size(); i++)
                Logger.onChannel(Channel.DEBUG, "# cache : " + miaOfflineCacheMap.getCache().get(i).getId());
        }
        if (miaOfflineMetadataMap != null) {
            for (int i = 0; i < miaOfflineMetadataMap.size(); i++)
                Logger.onChannel(Channel.DEBUG, "# metadata : " + miaOfflineMetadataMap.getMetadata().get(i).getId() + ", " + miaOfflineMetadataMap.getMetadata().get(i).getTimestamp());
        }

        if (miaOfflineMetadataMap != null) {
            String dataSerialized = MIAOfflineMetadataMap.serialize(miaOfflineMetadataMap);
            // The old file is deleted before createFile writes the current serialization.
            if (storage.isFileExist(baseFolder, metadataFile)) {
                storage.deleteFile(baseFolder, metadataFile);
            }

            storage.createFile(baseFolder, metadataFile, dataSerialized);
        }
    }
}
