package com.zentetix.miacore.core.imageuploader;

/**
 * Course of one image upload: started, progress in percent, and its end (successful: status
 * 200; failed: another status; error: no response).
 */
public interface OnUploadListener {

    void onUploadStarted();

    void onUploadProgressed(int percent);

    /**
     * Successful, failed and error are the three ends; one of them closes each upload.
     */
    void onUploadSuccessful();

    void onUploadFailed();

    void onUploadError();
}
