/*
 * Buffers beacon log messages in a persistent pool and uploads them in batches. Each log call
 * appends the message to a newline-separated string kept in an ObjectStore under one key. Once the
 * pool's byte length reaches POOL_SIZE and no upload is in flight, send snapshots the pool into a
 * Packet and clears it, and flush posts the packet as a multipart request on a TaskBuilder task. A
 * failed upload merges its lines back ahead of lines logged meanwhile; a successful one sends
 * again if the pool is over the limit.
 */
package com.zentetix.miacore.logger.channels;

import android.content.Context;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.TaskBuilder;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class BeaconChannel extends BaseChannel {
    private static BeaconChannel instance;
    private static final String ENDPOINT = "http://api.beacon-logs.example/v2/storelog.php";
    private static final String POOL_NAME = "logger_pool";
    /**
     * Compared against the byte length of the pooled string, not a count of lines; the pool can
     * grow past it while an upload is running.
     */
    private static final int POOL_SIZE = 128; // This is in bytes
    /**
     * context and objectStore are resolved by whichever method needs them first, then reused.
     */
    private Context context;
    private ObjectStore objectStore;
    /**
     * Set true in the upload task's pre-operation and cleared when the result is handled; only log
     * consults it before sending.
     */
    private boolean running = false;

    public static BeaconChannel getInstance() {
        if (instance == null) instance = new BeaconChannel();

        return instance;
    }

    /**
     * Replaces the cached context on every call; a null argument falls back to the bundle's
     * application context.
     */
    @Override
    public void log(Context context, String message) {
        if (context == null)
            this.context = MIABundle.getInstance().getApplicationContext();
        else
            this.context = context;

        if (objectStore == null) objectStore = new ObjectStore(this.context);

        if (message != null) {
            // Every message rewrites the whole pool with a newline in front; the leading empty
            // line this makes is dropped by retrievePoolLines. One at a time with a failed upload
            // putting its lines back, so neither overwrites the other's.
            synchronized (this) {
                storePool(retrievePool().concat("\n").concat(message));
            }

            // Example: a 64-byte pool gives 100F / 128 * 64 = 50 %. Because messages keep arriving
            // during an upload, the figure can pass 100.
            Logger.onChannel(Channel.DEBUG, "BCNL : BEACON LOGGER POOL IS " + getPercentCompletion(POOL_SIZE, getPoolLength()) + " % FULL, " + retrievePoolLines().size() + " LINES LONG");

            // Uses >=, so a pool of exactly 128 bytes starts an upload. While one is running,
            // messages only accumulate.
            if (getPoolLength() >= POOL_SIZE && !running) send();
        }
    }

    /**
     * Public so it can be called directly, for instance on backgrounding, whatever the pool size
     * or running flag.
     */
    public void send() {
        Packet packet;

        // Reading and clearing under the same lock that log uses means each message ends up either
        // in this packet or in the emptied pool.
        synchronized (this) {
            packet = new Packet(retrievePoolLines());

            clearPool();
        }

        // An empty pool, or one holding only blank lines, converts to null bytes, so nothing is
        // posted.
        if (packet.getConvertedPacketBytes() == null)
            Logger.onChannel(Channel.DEBUG, "BCNL : BEACON LOGGER POOL NOT UPLOADED, THERE ARE NO BYTES TO SEND !");
        else
            flush(packet, new PacketListener() {
                @Override
                public void onSuccess(Packet packet) {
                    Logger.onChannel(Channel.DEBUG ,"BCNL : BEACON LOGGER POOL UPLOAD COMPLETED SUCCESSFULLY !");

                    // Strict >: a pool of exactly POOL_SIZE bytes after a successful upload waits
                    // for the next log call to trigger.
                    if (getPoolLength() > POOL_SIZE) send();
                }

                @Override
                public void onError(Packet packet) {
                    Logger.onChannel(Channel.DEBUG, "BCNL : BEACON LOGGER POOL UPLOAD HAS ENCOUNTERED AN ERROR !");

                    // Put the failed lines back into the pool together with the ones logged meanwhile
                    synchronized (BeaconChannel.this) {
                        // The failed lines come first, so older messages stay ahead of those
                        // logged during the upload.
                        Packet oldPacket = new Packet(retrievePoolLines());
                        packet.addLinesFromPacket(oldPacket);

                        storePool(packet.getConvertedPacketString());
                    }
                }
            });
    }

    /**
     * Like storePool and retrievePool, this resolves the context and store on demand, because send
     * can run before any log call has set them.
     */
    private void clearPool() {
        if (context == null)
            context = MIABundle.getInstance().getApplicationContext();

        if (objectStore == null)
            objectStore = new ObjectStore(context);

        objectStore.remove(POOL_NAME);
    }

    private void storePool(String pool) {
        // A null pool is stored as an empty string, so a later read never yields null.
        if (pool == null) pool = "";

        if (context == null)
            context = MIABundle.getInstance().getApplicationContext();

        if (objectStore == null)
            objectStore = new ObjectStore(context);

        objectStore.store(POOL_NAME, pool);
    }

    private String retrievePool() {
        if (context == null)
            context = MIABundle.getInstance().getApplicationContext();

        if (objectStore == null)
            objectStore = new ObjectStore(context);

        String pool = objectStore.get(POOL_NAME, String.class);

        // A missing key is treated as an empty pool.
        if (pool == null) pool = "";

        return pool;
    }

    private ArrayList<String> retrievePoolLines() {
        // StringTokenizer skips consecutive delimiters, so "\na\n\nb" yields [a, b]. The leading
        // newline from log never becomes a line.
        StringTokenizer st = new StringTokenizer(retrievePool(), "\n");
        ArrayList<String> lines = new ArrayList<String>();

        while (st.hasMoreTokens()) {
            String line = st.nextToken();

            if (line != null && line.length() > 0) lines.add(line);
        }

        return lines;
    }

    private int getPoolLength() {
        // Counts bytes in the platform default charset, so multi-byte characters fill the pool
        // faster than their character count suggests.
        return retrievePool().getBytes().length;
    }

    private int getPercentCompletion(int max, int streamLength) {
        // The float result is truncated. For example, max 128 and length 200 gives 156.
        return (int) (100F / max * streamLength);
    }

    /**
     * Builds and executes the POST inside the task's work operation and reports the outcome only
     * through the listener.
     */
    private void flush(final Packet packet, final PacketListener packetListener) {
        new TaskBuilder()
                .addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {

                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(ENDPOINT);

                        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

                        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                        // The lines go up as a binary part named data, newline-joined with no
                        // leading or trailing newline.
                        multipartEntityBuilder.addBinaryBody("data", packet.getConvertedPacketBytes());
                        multipartEntityBuilder.addPart("scope", new StringBody("ibeacon", ContentType.create("text/plain")));
                        // The user id comes from a string resource, so context must already be
                        // resolved, which log or send ensures.
                        multipartEntityBuilder.addPart("userid", new StringBody(context.getResources().getString(R.string.user_id), ContentType.create("text/plain")));
                        // Unix time in whole seconds.
                        multipartEntityBuilder.addPart("timestamp", new StringBody(Long.toString(System.currentTimeMillis() / 1000l), ContentType.create("text/plain")));

                        HttpEntity entity = multipartEntityBuilder.build();

                        httpPost.setEntity(entity);

                        try {
                            HttpResponse response = httpClient.execute(httpPost);

                            // Only HTTP 200 counts as success. running is cleared before each
                            // callback, so a resend from onSuccess can set it again.
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && packetListener != null) {
                                running = false;
                                packetListener.onSuccess(packet);
                            }
                            else {
                                if (packetListener != null) {
                                    running = false;
                                    packetListener.onError(packet);
                                }
                            }

                            HttpEntity responseEntity = response.getEntity();
                            responseEntity.consumeContent();
                            httpClient.getConnectionManager().shutdown();
                        }
                        catch (Throwable e) {
                            packetListener.onError(packet);
                        }
                    }
                })
                .addPreOperation(new TaskBuilder.PreOperation() {
                    @Override
                    public void doWork() {
                        running = true;
                    }
                })
                .addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        running = false;
                    }
                })
                .build()
                .run();
    }

    /**
     * Reports the result of one flush, called from inside the task's work operation.
     */
    private interface PacketListener {
        void onSuccess(Packet packet);
        void onError(Packet packet);
    }

    /**
     * Wraps the given list directly, so addLinesFromPacket appends to the list the packet was
     * built with.
     */
    private class Packet {
        private ArrayList<String> contents;

        private Packet(ArrayList<String> contents) {
            this.contents = contents;
        }

        private ArrayList<String> getLines() {
            return contents;
        }

        private void addLinesFromPacket(Packet packet) {
            if (packet != null && packet.getLines() != null) {
                for (String line : packet.getLines()) {
                    if (line != null && line.length() > 0) {
                        contents.add(line);
                    }
                }
            }
        }

        /**
         * Example: [a, "", b] becomes "a\nb". A null or empty list returns null, which send treats
         * as nothing to upload.
         */
        private String getConvertedPacketString() {
            String stringData = null;

            if (contents != null && contents.size() != 0) {
                stringData = "";
                for (String content : contents) {
                    if (content != null && content.length() > 0) {
                        if (stringData.length() == 0)
                            stringData = stringData.concat(content);
                        else
                            stringData = stringData.concat("\n").concat(content);
                    }
                }
            }

            return stringData;
        }

        private byte[] getConvertedPacketBytes() {
            String stringData = getConvertedPacketString();

            return stringData != null ? stringData.getBytes() : null;
        }
    }
}
