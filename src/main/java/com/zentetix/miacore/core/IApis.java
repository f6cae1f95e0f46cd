package com.zentetix.miacore.core;

/**
 * Addresses of the photo gallery images: a gallery image's file name goes after one of these.
 */
public interface IApis {

	/** image host for the thumbnails of the gallery grid */
	String GRID_URL = "http://api.appbuilder.example/images/";

	/** image host for the full size pictures of the gallery pager */
	String PAGER_URL = "http://api.appbuilder.example/images/";
}
