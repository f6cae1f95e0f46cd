/*
 * Shows one photo from a UserPhotoModel as a fragment page, with an optional bar for the
 * uploader's name and avatar above or beside it, depending on the layout. onCreateView reads the
 * model once, shows or hides the user bar from the name and picture values, and loads the main
 * image. When fullScreen is true, a tap on the page reports the stored position to the
 * OnItemClickListener. setFullScreen, setPosition and setOnItemClickListener should therefore be
 * called before the view is created and before any tap.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

public class MIAPhotoGalleryItem extends Fragment implements MIAGalleryItemListener {

    /**
     * Starts as an empty model so the no-argument constructor never leaves it null.
     */
    private UserPhotoModel model = new UserPhotoModel();
    private OnItemClickListener onItemClickListener;
    /**
     * Value passed to the listener on a tap; it stays 0 unless setPosition is called.
     */
    private int position = 0;
    private int myPosition = 0;
    private MIACacheImageView imageView;
    /**
     * Read only inside onCreateView, so a change after the view exists does not add or remove the
     * click handler.
     */
    private boolean fullScreen = true;

    public MIAPhotoGalleryItem() {
    }

    public MIAPhotoGalleryItem(UserPhotoModel model) {
        this.model = model;
    }

    @Override
    public void onVisibilityChanged(final boolean isVisible) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_gallery_item, container, false);
        try {

            final CircularImageView userPhoto = (CircularImageView) view.findViewById(R.id.userImage);
            RelativeLayout userInfoContainer = (RelativeLayout) view.findViewById(R.id.userInfoContainer);


            String userNameValue = model.getUserName();
            String userPicture = model.getUserPicture();


            // A null or empty name hides the whole user bar; the picture check below can still
            // show it again.
            if (userNameValue != null && userNameValue.length() > 0) {
                final TextView username = (TextView) view.findViewById(R.id.username);
                username.setText(userNameValue);
                userInfoContainer.setVisibility(View.VISIBLE);

            } else {
                userInfoContainer.setVisibility(View.GONE);
            }

            // This check runs after the name check, so its visibility wins: with name "" and a
            // picture set, the bar ends up VISIBLE; with a name set but no picture, the bar ends
            // up GONE.
            if (userPicture != null && userPicture.length() > 0) {
                // A relative path such as "/p/1.jpg" gets the UrlsFactory base URL in front of it;
                // any value starting with "http", https included, is used as is.
                if (userPicture != null && userPicture.length() > 0 && !userPicture.startsWith("http"))
                    userPicture = UrlsFactory.getZentetixBaseUrl() + userPicture;

                userPhoto.loadImage(userPicture);
                userInfoContainer.setVisibility(View.VISIBLE);

            } else {
                userPhoto.setVisibility(View.GONE);
                userInfoContainer.setVisibility(View.GONE);

            }


            imageView = (MIACacheImageView) view.findViewById(R.id.image);

            String image = model.getImage();

            imageView.loadImage(getActivity(), image);


            if (fullScreen) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field when the tap happens, so a later setPosition changes the
                        // reported value.
                        onItemClickListener.onClick(position);
                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMyPosition() {
        return myPosition;
    }

    public void setMyPosition(int myPosition) {
        this.myPosition = myPosition;
    }

    public static MIAPhotoGalleryItem newInstance(UserPhotoModel model) {
        return new MIAPhotoGalleryItem(model);
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
