/*
 * Photo field. getView inflates the template, finds the inner layout, two circular images and an
 * icon, and sizes the inner layout as a square. The side is content_height in dp, or the screen
 * width minus two margins, plus 24dp. The icon's margins come from that size before the icon is
 * hidden. Setting a String value loads it into the foreground image with Glide; the field returns
 * no value, always counts as valid, and clearing does nothing.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.widgets.MIACircularImageView;

import org.json.JSONObject;

public class FormPhotoPicker extends FormField
{
    /**
     * The same view that super.getView stores in view.
     */
    View root;

    RelativeLayout inner;
    MIACircularImageView backgroundImage;
    MIACircularImageView foregroundImage;

    TextView icon;

    public FormPhotoPicker(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
    {
        super(miaFormComponent, context, container, field, hidden);
    }

    @Override
    public View getView()
    {
        root = super.getView();

        // Requires super.getView to return non-null and the template to contain these ids.
        inner = (RelativeLayout)root.findViewById(R.id.inner);
        backgroundImage = (MIACircularImageView)root.findViewById(R.id.backgroundImage);
        foregroundImage = (MIACircularImageView)root.findViewById(R.id.foregroundImage);
        icon = (TextView)root.findViewById(R.id.icon);

        float contentSize = 0;
        if(field != null && field.has("content_height"))
        {
            // Read in dp; a non-numeric value makes parseFloat throw, which is not caught here.
            contentSize = Float.parseFloat(field.optString("content_height"));
        }
        else
        {
            // The fallback is the screen width minus the margin on both sides, converted to dp.
            contentSize = (context.getResources().getDisplayMetrics().widthPixels
                    - context.getResources().getDimensionPixelOffset(R.dimen.default_margin)
                    - context.getResources().getDimensionPixelOffset(R.dimen.default_margin))
                    / context.getResources().getDisplayMetrics().density;
        }

         // transform into actual dimensions
        contentSize *= context.getResources().getDisplayMetrics().density;

        // Adds 24dp on top. At density 2.0 with content_height "100": 100 × 2 = 200, plus 48,
        // gives 248px.
        contentSize += context.getResources().getDisplayMetrics().density * 24;

        // The cast requires inner's parent to be a LinearLayout.
        LinearLayout.LayoutParams innerParams = (LinearLayout.LayoutParams)inner.getLayoutParams();
        innerParams.width = (int)contentSize;
        innerParams.height= (int)contentSize;
        inner.setLayoutParams(innerParams);

        // Half the size divided by 3.14: for 248px, 124 / 3.14 ≈ 39.49, stored as 39px.
        float offset = (0.5f * contentSize) / 3.14f;

        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams)icon.getLayoutParams();
        iconParams.topMargin = (int)offset;
        iconParams.rightMargin = (int)offset;
        icon.setLayoutParams(iconParams);
        // The margins are set even though the icon is then hidden.
        icon.setVisibility(View.GONE);

        return root;
    }

    @Override
    public EditText getFocusableView() {
        return null;
    }

    @Override
    public void styleView()
    {
    }

    @Override
    public boolean checkFieldValidity() {
        return true;
    }

    @Override
    public String onGetValueRequested() {
        return null;
    }

    @Override
    public void onSetValueRequested(Object newValue)
    {
        // Anything that is not a String is ignored.
        if(newValue == null || !(newValue instanceof String))
        {
            return;
        }

        // The string is passed to Glide as its load model and shown in the foreground image.
        Glide.with(context).load(newValue.toString()).into(foregroundImage);
    }

    @Override
    public void clearField() {
    }
}
