/*
 * Holds the list of cache metadata entries, matched by id without regard to letter case, and
 * converts the whole map to and from JSON through the shared JSONParser instance. Every method
 * except getMetadata first recreates an empty list if the field is null, so size(), exists() and
 * get() work even when the list is missing.
 */
package com.zentetix.miacore.cache;

import com.zentetix.miacore.core.JSONParser;

import java.util.ArrayList;

public class MIAOfflineMetadataMap {
    private ArrayList<MIAOfflineMetadata> metadata;

    public MIAOfflineMetadataMap() {
        create();
    }

    public ArrayList<MIAOfflineMetadata> getMetadata() {
        return metadata;
    }

    public void create() {
        this.metadata = new ArrayList<MIAOfflineMetadata>();
    }

    /**
     * Returns false for null or for an id already present in any case. For example, adding
     * "P.News" after "p.news" is refused, which keeps ids unique.
     */
    public boolean add(MIAOfflineMetadata miaOfflineMetadata) {
        boolean result = false;

        if (metadata == null) {
            create();
        }

        if (miaOfflineMetadata != null) {
            if (!exists(miaOfflineMetadata)) {
                result = metadata.add(miaOfflineMetadata);
            }
        }

        return result;
    }

    /**
     * Presence is checked by id, but the removal itself goes through ArrayList.remove, which
     * matches by equals.
     */
    public boolean remove(MIAOfflineMetadata miaOfflineMetadata) {
        boolean result = false;

        if (metadata == null) {
            create();
        }

        if (miaOfflineMetadata != null) {
            if (exists(miaOfflineMetadata)) {
                result = metadata.remove(miaOfflineMetadata);
            }
        }

        return result;
    }

    /**
     * Scans the list in order; a null id is never found.
     */
    public boolean exists(String id) {
        if (metadata == null) {
            create();
        }

        if (id != null) {
            for (int i = 0; i < metadata.size(); i++) {
                if (metadata.get(i).getId().equalsIgnoreCase(id)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    public boolean exists(MIAOfflineMetadata miaOfflineMetadata) {
        if (metadata == null) {
            create();
        }

        if (miaOfflineMetadata != null) {
            for (int i = 0; i < metadata.size(); i++) {
                if (metadata.get(i).getId().equalsIgnoreCase(miaOfflineMetadata.getId())) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Returns the first entry whose id matches without regard to case, or null when none matches
     * or the id is null.
     */
    public MIAOfflineMetadata get(String id) {
        if (metadata == null) {
            create();
        }

        if (id != null) {
            for (int i = 0; i < metadata.size(); i++) {
                if (metadata.get(i).getId().equalsIgnoreCase(id)) {
                    return metadata.get(i);
                }
            }
        } else {
            return null;
        }

        return null;
    }

    public int size() {
        if (metadata == null) {
            create();
        }

        return metadata.size();
    }

    public static String serialize(MIAOfflineMetadataMap miaOfflineMetadataMap) {
        return JSONParser.getInstance().encode(miaOfflineMetadataMap);
    }

    /**
     * Returns whatever the parser builds for this class; the service treats a null result as an
     * empty map.
     */
    public static MIAOfflineMetadataMap deserialize(String data) {
        return (MIAOfflineMetadataMap)JSONParser.getInstance().parse(data, MIAOfflineMetadataMap.class);
    }
}
