/*
 * Builds a search bar for a component the first time getView runs and reuses those views on later
 * calls: an icon, a single-line text field with an inline clear button, and an optional search
 * button. Searches reach uiActions.uiOnEditorAction from three places: the keyboard search key,
 * the clear button and the search button. All three compare against lastSentence, so repeating the
 * previous query (ignoring case) sends nothing. Typing, focus changes and destruction are reported
 * as named events through uiActions.fireEvent. getView must run before styleView, onResume or
 * closeSoftKeyboard, since those use the views and input manager it creates.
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
import com.zentetix.miacore.core.CustomNavButton;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapper between a component and its layout interface. Its class implements a MIA UI search view.
 */
public class MIAUISearchView extends UIControl {

    /**
     * Horizontal row inside wrapper that holds the icon, the text container and the search button,
     * in that order.
     */
    private LinearLayout inner;
    private CustomNavButton icon;
    /**
     * Inline clear button inside the text container; the text watcher shows it only while the
     * field has text.
     */
    private CustomNavButton clear;
    /**
     * Search button; whether it is visible is decided once, when the views are first built.
     */
    private TextView confirm;
    private EditText editText;
    private InputMethodManager inputMethodManager;
    private RelativeLayout wrapper;
    /**
     * Query last handed to uiOnEditorAction; a new search is sent only when the field differs from
     * it ignoring case. It starts empty, so submitting an empty field before any search sends
     * nothing.
     */
    private String lastSentence = "";

    // Constructor
    public MIAUISearchView(Context context, JSONObject component, UIActions uiActions, String ui_view_identifier, String ui_view_name, JSONObject ui_view_properties, MIADispatcher miaDispatcher) {
        super(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties, miaDispatcher);
    }

    /**
     * Builds the search view (icon, text field, clear and search buttons) and binds its listeners
     *
     * @return this View, which is the main view to put around a component in Android
     */
    @Override
    public View getView() {
        // Stored for closeSoftKeyboard, which the listeners below call before delegating a search.
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Sizes are converted from dp to whole pixels for this screen; e.g. at density 2.0 the
        // 48x56dp button becomes 96x112 px and the 6dp margin becomes 12 px.
        final int button_size_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        final int button_size_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
        final int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        // The flag counts as set when the property is true or parses to a number above zero; "0"
        // leaves the button shown, and any other non-numeric value leaves it shown too.
        boolean hideButton = ui_view_properties.has("hides_search_button_on_android") && ui_view_properties.opt("hides_search_button_on_android") != null && (ui_view_properties.optBoolean("hides_search_button_on_android") || ui_view_properties.optDouble("hides_search_button_on_android", 0) > 0);
        // Views are created only on the first call, so the hide flag and other properties read
        // after that do not change the layout already built.
        if (wrapper == null) {
            wrapper = new RelativeLayout(context);
            ViewGroup.LayoutParams wrapperParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapper.setLayoutParams(wrapperParams);

            inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setId(R.id.inner_search_view_container);
            RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inner.setLayoutParams(innerLayoutParams);
            inner.setPadding(0, 0, margins, 0);
            inner.setGravity(Gravity.CENTER_VERTICAL);
            // ICON
            icon = new CustomNavButton(context);
            icon.setTag("iconLabel");
            icon.setLayoutParams(new LinearLayout.LayoutParams(button_size_width, button_size_height));
            icon.setText(ui_view_properties.optString("icon"));
            icon.setGravity(Gravity.CENTER);
            // EDIT TEXT CONTAINER
            LinearLayout editContainer = new LinearLayout(context);
            editContainer.setOrientation(LinearLayout.HORIZONTAL);
            // Height is the button height less a margin above and below (56 − 6 − 6 = 44dp), so
            // the box fits inside the 56dp row; zero width with weight 1 lets it take all width
            // left by the icon and the button.
            LinearLayout.LayoutParams editContainerParams = new LinearLayout.LayoutParams(0, button_size_height - margins - margins);
            editContainerParams.weight = 1;
            editContainerParams.rightMargin = margins;
            editContainer.setLayoutParams(editContainerParams);
            editContainer.setBackgroundDrawable(Utils.getCustomDrawable(context, Color.WHITE, Color.WHITE, 0xFFE5E5E5, 1, 2, 0));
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
            // The search IME action gives the keyboard a search key, and pressing it reaches the
            // editor action listener set below.
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setHint(StringUtils.localizeRaw(context, "placeholder_search_view"));
            editText.setTextColor(Color.BLACK);
            editText.setHintTextColor(0xFFAFAFAF);
            editText.setPadding(margins, 0, margins, 0);

            editText.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));

            editContainer.addView(editText);

            // CLEAR
            clear = new CustomNavButton(context);
            clear.setTag("clearLabel");

            LinearLayout.LayoutParams clearLayoutParams = new LinearLayout.LayoutParams(button_size_width, LinearLayout.LayoutParams.MATCH_PARENT);
            clear.setLayoutParams(clearLayoutParams);

            clear.setText("\uf00d");
            clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            clear.setGravity(Gravity.CENTER);
            editContainer.addView(clear);
            // Starts hidden because the field starts empty.
            clear.setVisibility(View.GONE);

            // CONFIRM
            confirm = new TextView(context);
            confirm.setTag("searchButton");

            LinearLayout.LayoutParams confirmLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, button_size_height);
            confirm.setLayoutParams(confirmLayoutParams);

            confirm.setGravity(Gravity.CENTER);
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            confirm.setPadding(margins, 0, margins, 0);
            confirm.setMaxLines(1);
            confirm.setSingleLine(true);
            confirm.setTextColor(Color.BLACK);
            confirm.setText(context.getResources().getString(R.string.search));
            confirm.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));
            confirm.setVisibility(hideButton ? View.GONE : View.VISIBLE);

            inner.addView(icon);
            inner.addView(editContainer);
            inner.addView(confirm);
            wrapper.addView(inner);
        }

        // Listeners are bound on every getView call: the set…Listener calls replace earlier ones,
        // whereas addTextChangedListener below adds one more watcher each time.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Example: after a search for "Shoes", pressing search on "shoes" returns false
                // and sends nothing. Otherwise the keyboard is closed and lastSentence updated
                // before delegating, and the delegate's result tells the framework whether the
                // action was consumed.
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
                // Also runs for programmatic changes such as the clear button and onResume, so the
                // button's visibility follows the text in every case.
                clear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                uiActions.fireEvent("onEditingChanged", null);
                uiActions.fireEvent("onAnyEditingEvent", null);
                uiActions.fireEvent("onAnyEvent", null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Seeded with the field's focus when the listener is created, so events fire only on a
            // real change and a repeated callback with the same state is ignored.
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

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field runs the text watcher first, which hides this button and
                // fires the editing events.
                editText.setText("");
                // When the last search was non-empty, an empty search is sent. If nothing had been
                // searched yet, or the last search was already empty, nothing is sent.
                if (uiActions != null && !lastSentence.equalsIgnoreCase(editText.getText().toString())) {
                    closeSoftKeyboard();
                    lastSentence = editText.getText().toString();
                    uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH, null);
                }
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uiActions != null && !lastSentence.equalsIgnoreCase(editText.getText().toString())) {
                    closeSoftKeyboard();
                    lastSentence = editText.getText().toString();
                    uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH, null);
                    // Touch events fire only when a search was actually sent; a tap with unchanged
                    // text fires none of them.
                    uiActions.fireEvent("onTouchUpInside", null);
                    uiActions.fireEvent("onAnyTouchEvent", null);
                    uiActions.fireEvent("onAnyEvent", null);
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
        // Base styling goes onto the wrapper first, then the accent color replaces the black text
        // set in getView; clear and editText must already exist.
        miaBaseComponent.styleComponent(wrapper);
        // Update colors with the accent color
        clear.setTextColor(context.getResources().getColor(R.color.zentetix_color_accent));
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

        // Replies true for a "searchExists" trigger in any letter case and null for every other
        // trigger.
        if (messageModel.getTrigger_event().compareToIgnoreCase("searchExists") == 0) {
            return true;
        }
        return null;
    }

    @Override
    public void onResume() {
        // Clearing the field fires the text watcher's editing events and hides the clear button;
        // lastSentence keeps its value.
        editText.setText("");
        JSONObject entries = new JSONObject();
        try {
            // Read back from the field just cleared, so q is the empty string.
            entries.put("q", editText.getText().toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        MessageModel setFilter = new MessageModel();
        setFilter.setTrigger_event("setFilter");
        setFilter.setExtra_info("dontRequestData");
        setFilter.setMessage(entries);
        // Sent to the component whose id is in this component's target_uid property; optString
        // yields an empty string when that property is absent.
        miaDispatcher.dispatchMessage(component.optString("target_uid"), setFilter);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // On destroy, the end-of-editing event is followed by the generic editing and any-event
        // notices, in the same order the other handlers use.
        uiActions.fireEvent("onEditingDidEnOnExit", null);
        uiActions.fireEvent("onAnyEditingEvent", null);
        uiActions.fireEvent("onAnyEvent", null);
    }

    private void closeSoftKeyboard() {
        // Uses the input manager and wrapper created in getView, so it works only after getView
        // has run.
        inputMethodManager.hideSoftInputFromWindow(wrapper.getApplicationWindowToken(), 0);
    }
}
