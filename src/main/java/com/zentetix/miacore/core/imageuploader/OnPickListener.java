package com.zentetix.miacore.core.imageuploader;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.List;

/**
 * Told the file of the first picked image and every image chosen.
 */
public interface OnPickListener {

    /**
     * chosenImages lists every chosen image; file belongs to the first of them.
     */
    void onImagePicked(File file, List<ChosenImage> chosenImages);
}
