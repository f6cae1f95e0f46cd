package com.zentetix.miacore.cache;

/**
 * Id of one offline cache and the timestamp of the contents it holds; kept as JSON in the
 * offline cache metadata file.
 */
public class MIAOfflineMetadata {

    /**
     * id has no setter, so only the timestamp can change after construction.
     */
    private String id;
    private long timestamp;

    public MIAOfflineMetadata(String id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getId() { return id; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
