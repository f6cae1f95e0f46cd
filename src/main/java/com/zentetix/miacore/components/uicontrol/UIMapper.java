package com.zentetix.miacore.components.uicontrol;

import android.content.Context;

import com.zentetix.miacore.components.MIADispatcher;

import org.json.JSONObject;

/**
 * Mapper between a component and its asocciated UIView
 */
public class UIMapper {

    /**
     *
     * @param context Context<Activity> item where this UI module was putted.
     * @param component module info. JSON String.
     * @param uiActions UIActions.
     * @param ui_view_identifier identifier of this UI control util to know which kind of view was delivered from server.
     * @param ui_view_name name of this UI control util to interact with other control / service / controller / option response.
     * @param ui_view_properties properties of this UI control util, which contain internal information about your behaviour.
     * @param miaDispatcher MIACore util to interact with other modules (UI or service).
     * @return specialized UI control according to ui_view_identifier, if there is not match, returns DefaultUIControl
     */
    public static UIControl instantiateUIControl(Context context, JSONObject component, UIActions uiActions, String ui_view_identifier, String ui_view_name, JSONObject ui_view_properties, MIADispatcher miaDispatcher) {
        // A null identifier skips straight to the default control.
        if (ui_view_identifier != null) {
            // Identifiers are matched without regard to case, and the first match wins.
            if (ui_view_identifier.equalsIgnoreCase("mia.ui.search_view"))
                return new MIAUISearchView(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
            else if (ui_view_identifier.equalsIgnoreCase("mia.ui.search_view_tmpl1"))
                return new MIAUISearchViewTmpl1(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
            else if (ui_view_identifier.equalsIgnoreCase("mia.ui.button"))
                return new MIAUIButton(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
            else if (ui_view_identifier.equalsIgnoreCase("mia.ui.label"))
                return new MIAUILabel(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
            else if (ui_view_identifier.equalsIgnoreCase("mia.ui.view"))
                return new MIAUIView(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
        }
        // Unknown identifiers fall back to DefaultUIControl, so this method never returns null.
        return new DefaultUIControl(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
    }
}
