/*
 * Declares the one method every template transformer implements to adjust a view in place.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

public abstract class BaseTransformer {

    public abstract void transform(View v);
}
