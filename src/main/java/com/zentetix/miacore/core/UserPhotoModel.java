package com.zentetix.miacore.core;

/**
 * A photo of a gallery: one entry of a detail's "ugc_images" (parsed by Gson), or a detail image
 * made by the app. The uploader's name and picture are empty for the app's own images.
 */
public class UserPhotoModel {
	private String user_name;
	private String image;
	private String user_picture;

	/**
	 * Gson uses this constructor and then fills user_name, image and user_picture from the keys of
	 * the same name.
	 */
	public UserPhotoModel() {
		super();
	}

	/**
	 * Keeps the values as given; empty strings mark an image with no uploader.
	 */
	public UserPhotoModel(String user_name, String image, String user_picture) {
		super();
		this.user_name = user_name;
		this.image = image;
		this.user_picture = user_picture;
	}

	public String getUserName() {
		return user_name;
	}

	/**
	 * @return the URL of the photo
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @return the URL (or a path below the base URL) of the uploader's picture
	 */
	public String getUserPicture() {
		return user_picture;
	}
}
