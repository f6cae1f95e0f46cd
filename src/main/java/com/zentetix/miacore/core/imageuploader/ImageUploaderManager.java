/*
 * Ties an ImagePicker to an ImageUploader and shows upload progress in a ProgressDialog. The
 * constructor makes this object the uploader's listener and gives the picker a pick listener. That
 * listener stores the chosen images, sets the file part and starts the upload. start() only opens
 * the picker dialog. Each upload callback deletes the stored image files on completion and posts a
 * prebuilt runnable to the UI thread. The runnable updates the dialog and forwards the event to
 * the outer listener.
 */
package com.zentetix.miacore.core.imageuploader;

import android.app.Activity;
import android.app.ProgressDialog;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.List;

public class ImageUploaderManager implements OnUploadListener {
    private OnUploadListener onUploadListener;
    private ImageUploader imageUploader;
    private ImagePicker imagePicker;
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Images from the latest pick, whose files are deleted once the upload succeeds, fails or
     * errors.
     */
    private List<ChosenImage> toRemove;

    public ImageUploaderManager(Activity activity, ImageUploader imageUploader, ImagePicker imagePicker, OnUploadListener onUploadListener) {
        this.activity = activity;
        this.imageUploader = imageUploader;
        this.imagePicker = imagePicker;
        // Replaces any listener set on the uploader before, so its events now arrive here first.
        this.imageUploader.setOnUploadListener(this);
        this.imagePicker.setOnPickListener(new OnPickListener() {
            @Override
            public void onImagePicked(File file, List<ChosenImage> chosenImages) {
                // Stored before the upload starts so that removeImages can see them whichever way
                // the upload ends.
                toRemove = chosenImages;
                ImageUploaderManager.this.imageUploader.setFilePart(file);
                ImageUploaderManager.this.imageUploader.start();
            }
        });
        this.onUploadListener = onUploadListener;
        // The dialog is horizontal and cannot be cancelled. Its default maximum of 100 matches the
        // percentages the uploader reports.
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Uploading Picture...");
        progressDialog.setCancelable(false);
    }

    public void start() {
        imagePicker.start();
    }

    @Override
    public void onUploadStarted() {
        // When the activity is null or finishing, nothing is posted, so the dialog is not shown
        // and the outer listener gets no start event.
        if (activity != null && !activity.isFinishing()) {
            try {
                activity.runOnUiThread(onUploadStarted);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    @Override
    public void onUploadProgressed(int percent) {
        if (activity != null && !activity.isFinishing()) {
            try {
                // The percent travels on the shared runnable. A report of 25, for example, becomes
                // setProgress(25) and onUploadProgressed(25) on the UI thread.
                onUploadProgressed.setObject(percent);
                activity.runOnUiThread(onUploadProgressed);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    @Override
    public void onUploadSuccessful() {
        // Files are removed before the activity check, so they are deleted even when the activity
        // is finishing and no UI update follows.
        removeImages();
        if (activity != null && !activity.isFinishing()) {
            try {
                activity.runOnUiThread(onUploadSuccessful);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    @Override
    public void onUploadFailed() {
        removeImages();
        if (activity != null && !activity.isFinishing()) {
            try {
                activity.runOnUiThread(onUploadFailed);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    @Override
    public void onUploadError() {
        removeImages();
        if (activity != null && !activity.isFinishing()) {
            try {
                activity.runOnUiThread(onUploadError);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    /**
     * Each runnable is created once as a field and reused for every posting of its event. Each one
     * touches the dialog before forwarding to the outer listener.
     */
    private final ObjectRunnable onUploadStarted = new ObjectRunnable(null) {
        @Override
        public void run() {
            if (ImageUploaderManager.this.progressDialog != null) {
                ImageUploaderManager.this.progressDialog.show();
            }
            if (ImageUploaderManager.this.onUploadListener != null) {
                ImageUploaderManager.this.onUploadListener.onUploadStarted();
            }
        }
    };
    private final ObjectRunnable onUploadProgressed = new ObjectRunnable(null) {
        @Override
        public void run() {
            if (ImageUploaderManager.this.progressDialog != null) {
                // getObject holds the last percent set in onUploadProgressed and is cast back to
                // Integer here.
                ImageUploaderManager.this.progressDialog.setProgress((Integer) getObject());
            }
            if (ImageUploaderManager.this.onUploadListener != null) {
                ImageUploaderManager.this.onUploadListener.onUploadProgressed((Integer) getObject());
            }
        }
    };
    private final ObjectRunnable onUploadSuccessful = new ObjectRunnable(null) {
        @Override
        public void run() {
            if (ImageUploaderManager.this.progressDialog != null) {
                ImageUploaderManager.this.progressDialog.dismiss();
            }
            if (ImageUploaderManager.this.onUploadListener != null) {
                ImageUploaderManager.this.onUploadListener.onUploadSuccessful();
            }
        }
    };
    private final ObjectRunnable onUploadFailed = new ObjectRunnable(null) {
        @Override
        public void run() {
            if (ImageUploaderManager.this.progressDialog != null) {
                ImageUploaderManager.this.progressDialog.dismiss();
            }
            if (ImageUploaderManager.this.onUploadListener != null) {
                ImageUploaderManager.this.onUploadListener.onUploadFailed();
            }
        }
    };
    private final ObjectRunnable onUploadError = new ObjectRunnable(null) {
        @Override
        public void run() {
            if (ImageUploaderManager.this.progressDialog != null) {
                ImageUploaderManager.this.progressDialog.dismiss();
            }
            if (ImageUploaderManager.this.onUploadListener != null) {
                ImageUploaderManager.this.onUploadListener.onUploadError();
            }
        }
    };

    /**
     * For each chosen image, deletes its thumbnail, small thumbnail and original paths through
     * ImageUtils. The loop stops at the first null entry, so images after it are left.
     */
    private void removeImages() {
        if (toRemove != null) {
            for (ChosenImage chosenImage : toRemove) {
                if (chosenImage != null) {
                    ImageUtils.deleteBitmap(activity, chosenImage.getThumbnailPath());
                    ImageUtils.deleteBitmap(activity, chosenImage.getThumbnailSmallPath());
                    ImageUtils.deleteBitmap(activity, chosenImage.getOriginalPath());
                } else {
                    break;
                }
            }
        }
    }
}
