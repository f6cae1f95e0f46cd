package com.zentetix.miacore.core.imageuploader;

import android.content.Intent;

/**
 * Told every activity result of the activity it is registered with.
 */
public interface OnResultListener {

    /**
     * Receives every result, so it has to pick out its own by requestCode.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
