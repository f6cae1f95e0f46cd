/*
 * Downloads and decodes an image on a background thread, then emits the result on the UI thread:
 * the bitmap when decoding worked, otherwise the url.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at the url it receives in the background and emits the bitmap on "image", or
 * the url on "error".
 */
@Receptors({@Receptor({"load", "load"})})
@Signals({@Signal({"image", "onImage"}), @Signal({"error", "onError"})})
public class MIAImageLoaderComponent extends MIAHeadlessComponent {

    private void load(Object object) {
        // Null or empty input starts no download and fires no signal.
        if (object == null || object.toString().length() == 0) return;
        final String url = object.toString();
        // Each call starts its own thread, so several loads can run at once and their results may
        // arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    // decodeStream returns null for data that is not an image, which ends on
                    // onError just like a network failure does.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                // If the fragment detached during the download, the result is dropped and neither
                // signal fires.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) fireSignal("onImage", result);
                        else fireSignal("onError", url);
                    }
                });
            }
        }).start();
    }
}
