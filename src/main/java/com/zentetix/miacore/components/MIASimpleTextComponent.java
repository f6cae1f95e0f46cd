/*
 * Shows a TextView whose text comes from the text arg, resolved through MIASquid when that text is
 * recognised as a squid key. It reports readiness once the view exists and answers every message
 * with null.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;

public class MIASimpleTextComponent extends MIABaseComponent {


    public Object onMessageReceived(String sourceComponentUID, String sourceComponentName, Object data) {

        return null;
    }


    public void onComponentsReady() {}

    @Override
    public boolean hasUI() {
        return true;
    }



    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        TextView text = new TextView(getContext());

        // A missing text key yields an empty string from optString.
        String rawText = getComponent().optJSONObject("args").optString("text");

        // Squid keys are resolved first through MIASquid.get, then (when it gives nothing or the
        // key back unresolved) through MIASquid.getContext. The raw text is shown when both give
        // nothing.
        if (MIASquid.isSquid(rawText)) {
            String resolvedText = MIASquid.get(getContext(), rawText);
            if (resolvedText == null || resolvedText.length() == 0 || resolvedText.equals(rawText)) {
                resolvedText = MIASquid.getContext(getActivity(), rawText);
            }

            if (resolvedText != null && resolvedText.length() > 0)
                text.setText(resolvedText);
            else text.setText(rawText);
        } else {
            text.setText(rawText);
        }

        styleComponent(text);

        return text;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Readiness is signalled only after onCreateView has returned the styled text view.
        componentIsReady();
    }
}
