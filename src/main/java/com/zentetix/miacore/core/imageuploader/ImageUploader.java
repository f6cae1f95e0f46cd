/*
 * Uploads one image as a multipart POST and reports its progress and outcome to an
 * OnUploadListener. The constructor fixes the URL, the header and seven text parts, and builds a
 * TaskBuilder task with three steps. setFilePart adds the file as the "data" part and records its
 * size; it must be called before start(), because the entity is only built in the work step. The
 * work step sends the entity wrapped for progress and stores the response in a shared field. The
 * post step reads that field to choose exactly one outcome callback, provided a listener is set.
 */
package com.zentetix.miacore.core.imageuploader;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.TaskBuilder;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageUploader implements OnTransferredListener {
    private HttpClient httpClient;
    private HttpPost post;
    private MultipartEntityBuilder builder;
    private HttpResponse response;
    private TaskBuilder taskBuilder;
    private OnUploadListener onUploadListener;
    /**
     * Size of the file part alone. It is the denominator for the progress percentage, even though
     * the counted bytes cover the whole multipart body.
     */
    private long fileSize;

    /**
     * Every argument becomes a plain text part, except url, which is the target, and enctype,
     * which is sent as a request header of that name.
     */
    public ImageUploader(String url, String enctype, String client, String userid, String scope, String timestamp, String contentId, String section, String token) {
        httpClient = new DefaultHttpClient();
        post = new HttpPost(url);
        post.setHeader("enctype", enctype);
        builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("client", new StringBody(client, ContentType.create("text/plain")));
        builder.addPart("userid", new StringBody(userid, ContentType.create("text/plain")));
        builder.addPart("scope", new StringBody(scope, ContentType.create("text/plain")));
        builder.addPart("timestamp", new StringBody(timestamp, ContentType.create("text/plain")));
        builder.addPart("content_id", new StringBody(contentId, ContentType.create("text/plain")));
        builder.addPart("section", new StringBody(section, ContentType.create("text/plain")));
        builder.addPart("token", new StringBody(token, ContentType.create("text/plain")));
        taskBuilder = new TaskBuilder()
                .addPreOperation(new TaskBuilder.PreOperation() {
                    @Override
                    public void doWork() {
                        if (onUploadListener != null) {
                            onUploadListener.onUploadStarted();
                        }
                    }
                })
                .addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        try {
                            // The entity is built here, at run time, so parts added after
                            // construction are included. Wrapping it with this object as listener
                            // routes every written byte into onBytesTransferred.
                            post.setEntity(new HttpEntityWrapper(builder.build(), ImageUploader.this));
                            response = httpClient.execute(post);
                            try {
                                // Draining the response body lets the connection be released. A
                                // failure here is only logged, and the response is still kept as a
                                // result.
                                EntityUtils.consume(response.getEntity());
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                            response = null;
                        }
                    }
                })
                .addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        Logger.onChannel(Channel.DEBUG, "@ IS RESPONSE NULL ? " + (response == null));
                        if (response != null) {
                            Logger.onChannel(Channel.DEBUG, "@ RESPONSE ENTITY : " + ((response.getEntity() != null) ? response.getEntity().toString() : "<null>"));
                            Logger.onChannel(Channel.DEBUG, "@ RESPONSE REASON : " + ((response.getStatusLine() != null) ? response.getStatusLine().getReasonPhrase() : "<null>"));
                            Logger.onChannel(Channel.DEBUG, "@ RESPONSE CODE : " + ((response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : "<null>"));
                            Logger.onChannel(Channel.DEBUG, "@ RESPONSE PROTOCOL : " + (((response.getStatusLine() != null) && (response.getStatusLine().getProtocolVersion() != null)) ? response.getStatusLine().getProtocolVersion().toString() : "<null>"));
                        }
                        // Outcome mapping: a null response calls onUploadError, status 200 calls
                        // onUploadSuccessful, and any other status, such as 500, calls
                        // onUploadFailed.
                        if (response == null && onUploadListener != null) {
                            onUploadListener.onUploadError();
                        }
                        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && onUploadListener != null) {
                            onUploadListener.onUploadSuccessful();
                        } else if (response != null && onUploadListener != null) {
                            onUploadListener.onUploadFailed();
                        }
                    }
                })
                .build();
    }

    /**
     * A null file is ignored and leaves fileSize unchanged. Each call adds another "data" part to
     * the same builder.
     */
    public void setFilePart(File file) {
        if (file != null) {
            fileSize = file.length();
            if (builder != null) {
                builder.addPart("data", new FileBody(file));
            }
        }
    }

    /**
     * The task runs only when TaskBuilder reports it idle, so calling start() again while it is
     * busy does nothing.
     */
    public void start() {
        if (taskBuilder.isIdle()) {
            taskBuilder.run();
        }
    }

    @Override
    public void onBytesTransferred(long bytesTransferred) {
        try {
            // Example: with fileSize 2000 and 500 bytes written, 100/2000 × 500 gives 25. With
            // 1999 bytes written the result is 99.95, and the int cast truncates it to 99.
            float perc = (100f / ((float) fileSize)) * ((float) bytesTransferred);
            if (onUploadListener != null) {
                onUploadListener.onUploadProgressed((int) perc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setOnUploadListener(OnUploadListener onUploadListener) {
        this.onUploadListener = onUploadListener;
    }
}
