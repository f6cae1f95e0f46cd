/*
 * Builds a compact search bar the first time getView runs: a single-line text field and an
 * optional text button share one container, with the hint and button title taken from the
 * placeholder and buttonTitle properties. Searches reach uiActions.uiOnEditorAction from the
 * keyboard search key or the button. lastSentence suppresses a repeat of the previous query,
 * ignoring case. Typing, focus changes and destruction are reported through uiActions.fireEvent.
 * getView must run before styleView, onResume or closeSoftKeyboard, which use what it creates.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapper between a component and its layout interface. Its class implements a MIA UI search view.
 */
public class MIAUISearchViewTmpl1 extends UIControl {

    private LinearLayout inner;
    /**
     * Search button placed inside the text container right after the field; its visibility is
     * decided once, when the views are built.
     */
    private TextView confirm;
    private EditText editText;
    private InputMethodManager inputMethodManager;
    private RelativeLayout wrapper;
    /**
     * Query last handed to uiOnEditorAction; it starts empty, so submitting an empty field before
     * any search sends nothing.
     */
    private String lastSentence = "";

    // Constructor
    public MIAUISearchViewTmpl1(Context context, JSONObject component, UIActions uiActions, String ui_view_identifier, String ui_view_name, JSONObject ui_view_properties, MIADispatcher miaDispatcher) {
        super(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
    }

    /**
     * Builds the search view (text field and search button) and binds its listeners
     *
     * @return this View, which is the main view to put around a component in Android
     */
    @Override
    public View getView() {
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final int button_size_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
        // Margins are 10dp here, e.g. 20 px at density 2.0, which sets both the wrapper padding
        // and the container's size.
        final int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // Same rule as the full search view: true or a number above zero hides the button, and any
        // other value leaves it shown.
        boolean hideButton = ui_view_properties.has("hides_search_button_on_android") && ui_view_properties.opt("hides_search_button_on_android") != null && (ui_view_properties.optBoolean("hides_search_button_on_android") || ui_view_properties.optDouble("hides_search_button_on_android", 0) > 0);
        // Views are built only once; later calls reuse them and only rebind the listeners.
        if (wrapper == null) {
            wrapper = new RelativeLayout(context);
            ViewGroup.LayoutParams wrapperParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapper.setLayoutParams(wrapperParams);
            // One margin of padding above and below frames the container vertically within the
            // wrapper.
            wrapper.setPadding(0, margins, 0, margins);

            inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setId(R.id.inner_search_view_container);
            RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inner.setLayoutParams(innerLayoutParams);
            inner.setGravity(Gravity.CENTER_VERTICAL);

            // EDIT TEXT CONTAINER
            LinearLayout editContainer = new LinearLayout(context);
            editContainer.setTag("container");
            editContainer.setOrientation(LinearLayout.HORIZONTAL);
            // 56dp less two 10dp margins gives a 36dp-high container; zero width with weight 1
            // stretches it across the row, inset by 10dp on each side.
            LinearLayout.LayoutParams editContainerParams = new LinearLayout.LayoutParams(0, button_size_height - margins - margins);
            editContainerParams.weight = 1;
            editContainerParams.leftMargin = margins;
            editContainerParams.rightMargin = margins;
            editContainerParams.gravity = Gravity.CENTER;
            editContainer.setLayoutParams(editContainerParams);
            editContainer.setGravity(Gravity.CENTER_VERTICAL);

            editText = new EditText(context);
            editText.setTag(ui_view_name);
            LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            editTextParams.weight = 1;
            editText.setLayoutParams(editTextParams);

            editText.setBackgroundColor(Color.TRANSPARENT);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            editText.setMaxLines(1);
            editText.setSingleLine(true);
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Hint comes from the placeholder property; optString gives an empty hint when it is
            // missing.
            editText.setHint(ui_view_properties.optString("placeholder"));
            editText.setTextColor(Color.BLACK);
            editText.setHintTextColor(0xFFAFAFAF);
            // Left padding only, because the button placed after the field brings its own right
            // padding.
            editText.setPadding(margins, 0, 0, 0);

            editText.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));

            // CONFIRM
            confirm = new TextView(context);
            confirm.setTag("searchButton");

            LinearLayout.LayoutParams confirmLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            confirm.setLayoutParams(confirmLayoutParams);

            confirm.setGravity(Gravity.CENTER);
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            confirm.setPadding(0, 0, margins, 0);
            confirm.setMaxLines(1);
            confirm.setSingleLine(true);
            confirm.setTextColor(Color.BLACK);
            // Title comes from the buttonTitle property, empty when it is missing.
            confirm.setText(ui_view_properties.optString("buttonTitle"));
            confirm.setTypeface(FontManager.getInstance(context).getFont("webFont.ttf"));
            confirm.setVisibility(hideButton ? View.GONE : View.VISIBLE);

            editContainer.addView(editText);
            // The field's weight gives it all width the wrapped-content button leaves free.
            editContainer.addView(confirm);
            inner.addView(editContainer);
            wrapper.addView(inner);
        }
        // set…Listener calls replace earlier ones on each getView call, while
        // addTextChangedListener below adds another watcher every time.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Example: after "Shoes" was searched, "shoes" is ignored and false is returned.
                // Otherwise the keyboard closes, lastSentence is updated, and the delegate's
                // result tells the framework whether the action was consumed.
                if (uiActions != null && !lastSentence.equalsIgnoreCase(v.getText().toString())) {
                    closeSoftKeyboard();
                    lastSentence = v.getText().toString();
                    return uiActions.uiOnEditorAction(v, actionId, event);
                } else {
                    return false;
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, including the programmatic clearing done in onResume.
                uiActions.fireEvent("onEditingChanged", null);
                uiActions.fireEvent("onAnyEditingEvent", null);
                uiActions.fireEvent("onAnyEvent", null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Seeded with the field's current focus so only real focus changes fire events.
            private boolean hasFocus = editText.hasFocus();

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (this.hasFocus != hasFocus) {
                    this.hasFocus = hasFocus;
                    uiActions.fireEvent(hasFocus ? "onEditingDidBegin" : "onEditingDidEnd", null);
                    uiActions.fireEvent("onAnyEditingEvent", null);
                    uiActions.fireEvent("onAnyEvent", null);
                }
            }

        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap sends the search only; it fires no touch events, and an unchanged query
                // does nothing.
                if (uiActions != null && !lastSentence.equalsIgnoreCase(editText.getText().toString())) {
                    closeSoftKeyboard();
                    lastSentence = editText.getText().toString();
                    uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH, null);
                }
            }
        });
        return wrapper;
    }

    /**
     * Applies a style to a component after the UI was drawn
     *
     * @param miaBaseComponent this component
     */
    @Override
    public void styleView(MIABaseComponent miaBaseComponent) {
        // Base styling first, then the field's text takes the accent color, replacing the black
        // set in getView.
        miaBaseComponent.styleComponent(wrapper);
        // Update colors with the accent color
        editText.setTextColor(context.getResources().getColor(R.color.zentetix_color_accent));
    }

    @Override
    public Object onMessageRecived(String componentId, String componentName, Object message) {
        MessageModel messageModel = new MessageModel();
        // Any other message type is replaced by a fresh MessageModel before its trigger event is
        // read.
        if (message instanceof MessageModel) {
            messageModel = (MessageModel)message;
        }

        // Replies true for "searchExists" in any letter case and null for every other trigger.
        if (messageModel.getTrigger_event().compareToIgnoreCase("searchExists") == 0) {
            return true;
        }
        return null;
    }

    @Override
    public void onResume() {
        // Clearing fires the text watcher's editing events; lastSentence keeps its value.
        editText.setText("");
        JSONObject entries = new JSONObject();
        try {
            // Read back from the cleared field, so q is the empty string.
            entries.put("q", editText.getText().toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        MessageModel setFilter = new MessageModel();
        setFilter.setTrigger_event("setFilter");
        setFilter.setExtra_info("dontRequestData");
        setFilter.setMessage(entries);
        // Sent to the id in this component's target_uid property; optString yields an empty string
        // when it is absent.
        miaDispatcher.dispatchMessage(component.optString("target_uid"), setFilter);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Reports the end of editing on destroy, then the generic editing and any-event notices.
        uiActions.fireEvent("onEditingDidEnOnExit", null);
        uiActions.fireEvent("onAnyEditingEvent", null);
        uiActions.fireEvent("onAnyEvent", null);
    }

    /**
     * Public here, yet it needs the input manager and wrapper that getView creates, so it must not
     * run before getView.
     */
    public void closeSoftKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(wrapper.getApplicationWindowToken(), 0);
    }
}
