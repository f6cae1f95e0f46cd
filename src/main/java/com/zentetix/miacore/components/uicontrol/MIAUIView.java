package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONObject;

/**
 * Mapper between a component and its layout interface. Its class implements a MIA View.
 */
public class MIAUIView extends UIControl {

    private View container;

    // Constructor
    public MIAUIView(Context context, JSONObject component, UIActions uiActions, String ui_view_identifier, String ui_view_name, JSONObject ui_view_properties, MIADispatcher miaDispatcher) {
        super(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
    }

    /**
     * Creates the plain container view once and returns it
     *
     * @return this View, which is the main view to put around a component in Android
     */
    @Override
    public View getView() {
        // The plain view is created once; later calls return the same instance, so styleView can
        // call getView() repeatedly.
        if (container == null) {
            container = new View(context);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(containerParams);
        }
        return container;
    }

    /**
     * Applies a style to a component after the UI was drawn
     *
     * @param miaBaseComponent this component
     */
    @Override
    public void styleView(MIABaseComponent miaBaseComponent) {
        if (miaBaseComponent != null && miaBaseComponent.getRules() != null) {
            // Only the "#" rule object is applied; a missing key passes null on to the styler.
            JSONObject hashtag = miaBaseComponent.getRules().optJSONObject("#");
            MIAStyler.bindStyle(getView().getContext(), getView(), hashtag);
        }
    }

    @Override
    public Object onMessageRecived(String componentId, String componentName, Object message) {
        MessageModel messageModel = new MessageModel();
        if (message instanceof MessageModel) {
            messageModel = (MessageModel)message;
        }
        if (messageModel.getTrigger_event().compareToIgnoreCase("todo") == 0) {
            return true;
        }
        return null;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
