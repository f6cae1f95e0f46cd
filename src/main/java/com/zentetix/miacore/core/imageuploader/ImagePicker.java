/*
 * Lets the user pick one image from the camera or the gallery and hands it to an OnPickListener.
 * start() shows a dialog that sets pickMode and calls pick(). pick() asks PermissionManager for
 * permissions and, once they are held, launches the library picker. It also registers this object
 * with the activity so that the activity forwards the next result to onActivityResult. That result
 * is submitted back to the library picker, which calls onImagesChosen or onError.
 * formPictureCameraPath lives across the whole round trip so that a camera picker rebuilt at
 * result time can find the photo.
 */
package com.zentetix.miacore.core.imageuploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.BaseAppActivity;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker implements OnResultListener, ImagePickerCallback {
    private OnPickListener onPickListener;
    private CameraImagePicker formPicturePickerCamera;
    private com.kbeanie.multipicker.api.ImagePicker formPicturePickerStorage;
    private BaseAppActivity activity;
    private String formPictureChosenPath;
    private Bitmap formPictureChosen;
    /**
     * Path returned by the camera picker's pickImage. It is cleared when the pick ends with images
     * or an error, and is used to reinitialize a camera picker created in onActivityResult.
     */
    private String formPictureCameraPath;
    /**
     * Set by the dialog buttons before pick() switches on it. A caller that skips start() must set
     * the mode first.
     */
    private PickMode pickMode;

    public ImagePicker(BaseAppActivity activity) {
        this.activity = activity;
    }

    /**
     * The camera and gallery buttons each set the mode and then pick. Cancel only dismisses, so no
     * listener is registered and no callback follows.
     */
    public void start() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.select_mode));
        builder.setPositiveButton(activity.getString(R.string.camera), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickMode = PickMode.CAMERA;
                pick();
            }
        });
        builder.setNeutralButton(activity.getString(R.string.gallery_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickMode = PickMode.GALLERY;
                pick();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void pick() {
        switch (pickMode) {
            case CAMERA:
                // The camera mode asks for both the camera and storage groups. The callback below
                // checks each permission again instead of reading the granted list.
                PermissionManager.getInstance().buildRequest(activity, new String[]{"android.permission-group.CAMERA", "android.permission-group.STORAGE"}, new ResponseCallback() {
                    public void onResponseReady(ArrayList<String> grpRequested, ArrayList<Permission> permissionsGranted, ArrayList<Permission> permissionsDenied) {
                        // If any of the three permissions is missing, nothing is launched and the
                        // pick listener is never called.
                        if (PermissionManager.getInstance().checkPermission(activity, new Permission(145, "android.permission.READ_EXTERNAL_STORAGE"))
                                && PermissionManager.getInstance().checkPermission(activity, new Permission(146, "android.permission.WRITE_EXTERNAL_STORAGE"))
                                && PermissionManager.getInstance().checkPermission(activity, new Permission(33, "android.permission.CAMERA"))) {
                            formPicturePickerCamera = new CameraImagePicker(activity);
                            formPicturePickerCamera.setImagePickerCallback(ImagePicker.this);
                            // Registered before the launch so that the activity's result for this
                            // pick reaches onActivityResult.
                            activity.addOnResultListener(ImagePicker.this);
                            // The path is kept because a camera picker rebuilt in onActivityResult
                            // needs it to find the photo.
                            formPictureCameraPath = formPicturePickerCamera.pickImage();
                        }
                    }
                });
                break;
            case GALLERY:
                PermissionManager.getInstance().buildRequest(activity, new String[]{"android.permission-group.STORAGE"}, new ResponseCallback() {
                    public void onResponseReady(ArrayList<String> grpRequested, ArrayList<Permission> permissionsGranted, ArrayList<Permission> permissionsDenied) {
                        // The gallery needs only the two storage permissions. As with the camera,
                        // a refusal ends the pick silently.
                        if (PermissionManager.getInstance().checkPermission(activity, new Permission(145, "android.permission.READ_EXTERNAL_STORAGE"))
                                && PermissionManager.getInstance().checkPermission(activity, new Permission(146, "android.permission.WRITE_EXTERNAL_STORAGE"))) {
                            formPicturePickerStorage = new com.kbeanie.multipicker.api.ImagePicker(activity);
                            formPicturePickerStorage.setImagePickerCallback(ImagePicker.this);
                            activity.addOnResultListener(ImagePicker.this);
                            formPicturePickerStorage.pickImage();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        formPictureCameraPath = null;
        // Only the first image's thumbnail becomes the file to upload. The full list still goes to
        // the listener so that every file it created can be deleted later.
        File file = new File(images.get(0).getThumbnailPath());
        if (onPickListener != null) {
            onPickListener.onImagePicked(file, images);
        }
    }

    @Override
    public void onError(String s) {
        // An error only clears the saved camera path, and the pick listener is not told.
        formPictureCameraPath = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registered while its pick is under way, the picker takes that pick's result only.
        activity.removeOnResultListener(this);
        // Any result other than RESULT_OK is dropped. Because the listener was already removed, a
        // cancelled pick leaves nothing registered.
        if (resultCode == Activity.RESULT_OK) {
            // 3111: gallery pick, 4222: camera pick
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // If no gallery picker exists at this point, one is built with this object as its
                // callback, so submit still ends in onImagesChosen.
                if (formPicturePickerStorage == null) {
                    formPicturePickerStorage = new com.kbeanie.multipicker.api.ImagePicker(activity);
                    formPicturePickerStorage.setImagePickerCallback(this);
                }
                formPicturePickerStorage.submit(data);
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (formPicturePickerCamera == null) {
                    formPicturePickerCamera = new CameraImagePicker(activity);
                    formPicturePickerCamera.setImagePickerCallback(this);
                    // A camera picker built only at result time must be reinitialized with the
                    // saved path before submit can read the photo.
                    formPicturePickerCamera.reinitialize(formPictureCameraPath);
                }
                formPicturePickerCamera.submit(data);
            }
        }
    }

    /**
     * With no listener set, chosen images are still processed but nobody receives them.
     */
    public void setOnPickListener(OnPickListener onPickListener) {
        this.onPickListener = onPickListener;
    }
}
