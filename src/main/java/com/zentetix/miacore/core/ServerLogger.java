/*
 * Buffers log messages in a local file and uploads the file to a server once it grows past a size
 * limit. logS appends each message, checks the file size and, when it is over the limit and no
 * upload is running, starts flush. flush reads the whole file and hands it to a Sender, an
 * AsyncTask that posts it as a multipart request on the thread pool. On success the sent bytes are
 * cut from the front of the file, keeping anything appended meanwhile, and registered listeners
 * are told. logS and removeSentData synchronize on the shared instance, so an append and the
 * trimming rewrite of the file do not overlap.
 */
package com.zentetix.miacore.core;

import android.os.AsyncTask;
import android.util.Log;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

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

public class ServerLogger {


    /**
     * Each flush creates a new Sender, as an AsyncTask can be executed only once.
     */
    public class Sender extends AsyncTask<Void, Void, Void> {
        private String url;
        private byte[] data;
        private SenderListener senderListener;

        public Sender(String url, byte[] data, SenderListener senderListener) {
            this.url = url;
            this.data = data;
            this.senderListener = senderListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any thrown exception counts as a failed flush, so the listener always gets
                // exactly one callback.
                boolean postResult = postFile(url, data);
                if (postResult) {
                    senderListener.onMessageFlushComplete();
                } else {
                    senderListener.onMessageFlushError();
                }
            } catch (Exception e) {
                senderListener.onMessageFlushError();
            }
            return null;
        }

        public void run() {
            // Uses the thread pool executor, so uploads can run alongside other AsyncTasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Posts the data with scope, user id and timestamp text parts; returns true only for HTTP
         * 200, and failures to connect propagate as exceptions.
         */
        public boolean postFile(String url, byte[] data) throws Exception {
            boolean result = false;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            String field = "data";
            // The user id comes from a string resource of the application context.
            String userID = MIABundle.getInstance().getApplicationContext().getResources().getString(R.string.user_id);

            builder.addBinaryBody(field, data);
            builder.addPart("scope", new StringBody("ibeacon", ContentType.create("text/plain")));
            builder.addPart("userid", new StringBody(userID, ContentType.create("text/plain")));

            // Timestamp in whole seconds since the epoch.
            long timestamp = System.currentTimeMillis() / 1000L;
            builder.addPart("timestamp", new StringBody(String.valueOf(timestamp), ContentType.create("text/plain")));
            httppost.setEntity(builder.build());

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = true;
            }

            // The response body is read and logged before the entity is consumed and the
            // connection manager shut down.
            InputStream in = response.getEntity().getContent();
            String string = Utils.inputStreamToString(in);
            Log.d("", "resp : " + string);

            resEntity.consumeContent();
            httpclient.getConnectionManager().shutdown();

            return result;
        }
    }


    private static ServerLogger instance;
    /**
     * Limit in kilobytes compared against the integer kilobyte count of the file.
     */
    private static double LOG_MAX_LENGTH = 1; //1kb
    private ArrayList<OnServerLoggerListener> callbacks = new ArrayList<OnServerLoggerListener>();
    /**
     * Set before an upload starts and cleared by either listener callback, so at most one upload
     * runs at a time from logS.
     */
    private volatile boolean flushing = false;

    private ServerLogger() {
    }

    public synchronized void logS(String message, String url, String path_log) {
        File log = appendMessage(path_log, message);
        long file_length = log.length();
        // Integer division before widening, so 2047 bytes gives 1 and does not flush, while 2048
        // bytes gives 2 and does.
        double file_length_kb = file_length / 1024;
        if (file_length_kb > LOG_MAX_LENGTH && !flushing) flush(log, url);
    }

    /**
     * Creates the file if needed and prefixes each message with a newline; write errors are only
     * printed, and the file is returned either way.
     */
    private File appendMessage(String path_log, String message) {
        File logFile = new File(path_log);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter fw = new FileWriter(logFile, true);
            fw.write("\n"+message);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logFile;
    }

    /**
     * If reading the file fails, an empty body is sent and a successful upload then removes
     * nothing.
     */
    private void flush(final File file, String url) {
        byte[] data = new byte[0];
        try {
            data = Utils.fileToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only this many bytes are removed after success, so messages appended during the upload
        // survive.
        final int sentLength = data.length;
        Sender s = new Sender(url, data, new SenderListener() {
            @Override
            public void onMessageFlushError() {
                flushing = false;
            }

            @Override
            public void onMessageFlushComplete() {
                // The sent part is removed only after a successful post. Listeners are then notified on
                // the sender's background thread.
                removeSentData(file, sentLength);
                flushing = false;
                for (int i = 0; i < callbacks.size(); i++) {
                    OnServerLoggerListener onServerLoggerListener = callbacks.get(i);
                    onServerLoggerListener.onLogFlush();
                }
            }
        });
        // Set before the task starts, so a logS call arriving while the upload runs does not start
        // a second one.
        flushing = true;
        s.run();

    }

    /**
     * Rewrites the file with only the bytes past sentLength; for example, 3000 bytes sent and a
     * file now 3200 bytes long leaves the last 200.
     */
    private synchronized void removeSentData(File file, int sentLength) {
        try {
            byte[] current = Utils.fileToByteArray(file);
            cleanLogFile(file);
            if (current.length > sentLength) {
                FileOutputStream out = new FileOutputStream(file, true);
                out.write(current, sentLength, current.length - sentLength);
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the file by deleting and recreating it; failures are only printed.
     */
    private void cleanLogFile(final File file) {
        try {
            file.delete();
            file.createNewFile();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public interface OnServerLoggerListener {
        void onLogFlush();
    }

    public void addCallback(OnServerLoggerListener l) {
        callbacks.add(l);
    }

    public void removeCallback(OnServerLoggerListener l) {
        callbacks.remove(l);
    }

    /**
     * Creates the single instance lazily on first call.
     */
    public static ServerLogger getInstance() {
        if (instance == null) {
            instance = new ServerLogger();
        }
        return instance;
    }


    public interface SenderListener {
        void onMessageFlushComplete();

        void onMessageFlushError();
    }
}
