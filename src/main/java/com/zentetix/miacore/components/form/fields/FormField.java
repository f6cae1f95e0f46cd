/*
 * Abstract base for form fields described by a JSON object. getView inflates the layout resource
 * named by the lowercased control_template, without attaching it to the container. It then runs
 * the OptimusPrime transform keyed by the same name and keeps the view in the view field.
 * styleView applies each style entry either to that view or to a child found by tag, so it needs
 * getView first. Group and field names come from JSON for serialization, and fireSignal forwards
 * values to the form component.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.transformers.OptimusPrime;

import java.util.Iterator;

import org.json.JSONObject;

public abstract class FormField implements FormSerializationListener
    {
        /**
         * Set only by getView; null until that has run.
         */
        protected View view;
        protected MIAFormComponent miaFormComponent;
        protected Context context;
        protected ViewGroup container;
        protected JSONObject field;
        protected boolean hidden;

        public FormField(MIAFormComponent miaFormComponent, Context context, ViewGroup container, JSONObject field, boolean hidden)
        {
            this.miaFormComponent = miaFormComponent;
            this.context = context;
            this.container = container;
            this.field = field;
            this.hidden = hidden;
        }

        public View getView()
        {
            try
            {
                // getIdentifier returns 0 when no layout matches, and inflating id 0 throws, which
                // ends in the null return below. The container only supplies layout params, since
                // attachToRoot is false.
                view = LayoutInflater.from(context).inflate(context.getApplicationContext().getResources().
                        getIdentifier(field.optString("control_template").toLowerCase(), "layout", context.getPackageName()), container, false);
                OptimusPrime.getInstance().transform(field.optString("control_template"), view);
            }
            catch (Throwable ignored)
            {
                // Every Throwable, including one from the transform, gives null, yet view may
                // already hold the inflated layout.
                return null;
            }

            return view;
        }

        public abstract EditText getFocusableView();

        public void styleView()
        {
            if(field.has("style"))
            {
                Iterator<String> styleKeys = field.optJSONObject("style").keys();
                while(styleKeys.hasNext())
                {
                    String styleKey = styleKeys.next();
                    JSONObject styleValue = field.optJSONObject("style").optJSONObject(styleKey);

                    // The key "#" styles the root view; any other key is looked up as a view tag,
                    // and a key with no match passes null to bindStyle.
                    if(styleKey.equalsIgnoreCase("#"))
                    {
                        MIAStyler.bindStyle(context, view, styleValue);
                    }
                    else
                    {
                        MIAStyler.bindStyle(context, view.findViewWithTag(styleKey), styleValue);
                    }
                }
            }
        }

        public abstract boolean checkFieldValidity();

        public JSONObject getJSONObject() {
            return field;
        }

        @Override
        public String onGroupRequested() {
            return field.optString("group_name");
        }

        @Override
        public String onFieldRequested() {
            return field.optString("name");
        }

        public abstract void clearField();

        public boolean isHidden() {
            return hidden;
        }

        public void fireSignal(Object object) {
            // A field named "email" signals as "s_email".
            miaFormComponent.fireSignal("s_" + field.optString("name"), object);
        }
    }
