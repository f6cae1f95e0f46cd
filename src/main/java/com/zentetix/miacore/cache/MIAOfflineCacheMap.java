/*
 * Holds offline caches in a list and treats their ids as unique keys compared without regard to
 * case. Each method recreates the list if it is null. create() replaces the list with an empty
 * one, dropping all entries.
 */
package com.zentetix.miacore.cache;

import java.util.ArrayList;

public class MIAOfflineCacheMap {

    private ArrayList<MIAOfflineCache> cache;

    public MIAOfflineCacheMap() {
        this.create();
    }

    public ArrayList<MIAOfflineCache> getCache() {
        return this.cache;
    }

    public void create() {
        this.cache = new ArrayList<>();
    }

    public boolean add(MIAOfflineCache offlineCache) {
        if (this.cache == null) create();

        // A null cache, or one whose id is already present in any letter case, is rejected and
        // returns false.
        return ((offlineCache != null) && !this.exists(offlineCache)) ? this.cache.add(offlineCache) : false;
    }

    public boolean remove(MIAOfflineCache offlineCache) {
        if (this.cache == null) create();

        // The existence check matches by id, but ArrayList.remove matches by equals, which
        // MIAOfflineCache does not override. Only the same instance is removed, so a different
        // instance with the same id returns false.
        return ((offlineCache != null)  && this.exists(offlineCache)) ? this.cache.remove(offlineCache) : false;
    }

    public boolean exists(String cacheId) {
        if (this.cache == null) create();

        if (cacheId != null) {
            for (int i=0; i<this.cache.size(); i++) {
                if (this.cache.get(i).getId().equalsIgnoreCase(cacheId)) return true;
            }
            return false;
        } else return false;

    }

    public boolean exists(MIAOfflineCache offlineCache) {
        if (this.cache == null) create();

        if (offlineCache != null) {
            for (int i=0; i<this.cache.size(); i++) {
                if (this.cache.get(i).getId().equalsIgnoreCase(offlineCache.getId())) return true;
            }
            return false;
        } else return false;
    }

    public MIAOfflineCache get(String cacheId) {
        if (this.cache == null) create();

        if (cacheId != null) {
            for (int i=0; i<this.cache.size(); i++) {
                if (this.cache.get(i).getId().equalsIgnoreCase(cacheId)) return this.cache.get(i);
            }
            return null;
        } else return null;
    }

    public int size() {
        if (this.cache == null) create();
        return this.cache.size();
    }

}
