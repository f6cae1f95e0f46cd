/*
 * Builds a scrollable vertical form from the component's JSON "args", turns field definitions into
 * FormField views ordered by the "groups" lists, and answers messages and receptors that validate,
 * serialize, fill or clear those fields. initialize() must run inside onCreateView before the
 * build loop, because it fills fields, groups and hidden_fields. After that, formFields is the
 * shared list that validation, serialization, deserialization and the value setters all walk.
 * Validity is reported through an UpdateListener received in an "onUpdateListenerGiven" message.
 * Data leaves either as the return value of a "getFormData" message or through fired signals.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.form.data.BaseFormData;
import com.zentetix.miacore.components.form.data.FormManager;
import com.zentetix.miacore.components.form.fields.FormField;
import com.zentetix.miacore.components.form.fields.FormFieldFactory;
import com.zentetix.miacore.components.form.fields.FormSerializationListener;
import com.zentetix.miacore.components.form.fields.HiddenField;
import com.zentetix.miacore.components.form.serialization.FormSerializationFactory;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form management Class.
 * This Component manages and displays a full set of UI elements useful to represent a Form
 *
 * @Receptor form.perform_data_send : #id
 * @Receptor serialize : #id
 * @Receptor deserialize : #id
 * @Receptor field_value : #fieldName
 * @Receptor set_field_value : #fieldName
 * @Receptor select_field : #fieldName
 * @Receptor fields_values : #id
 * @Signal form.data
 * @Signal form.container_did_load
 * @Signal validation_err_message
 */
@Receptors({

        // Forms
        @Receptor({"form.perform_data_send", "performDataSend"}),
        @Receptor({"serialize", "formSerialize"}),
        @Receptor({"deserialize", "formDeserialize"}),

        // Fields
        @Receptor({"field_value", "getFieldValue"}),
        @Receptor({"set_field_value", "setFieldValue"}),
        @Receptor({"select_field", "selectField"}),
        @Receptor({"fields_values", "setAllFieldValues"})

})
@Signals({

        // Forms
        @Signal({"form.data", "onFormData"}),
        @Signal({"form.container_did_load", "onFormContainerDidLoad"}),
        @Signal({"validation_err_message", "onValidationErrorMessage"}),
        @Signal({"serialized_data", "onSerializedData"}),

        // Fields Interaction
        @Signal({"field_interaction", "onFieldInteraction"}),
        @Signal({"value", "onValue"})

})
public class MIAFormComponent extends MIABaseComponent {

    // Visible field definitions from inline_model_conf; initialize() removes entries whose
    // control_template has no layout resource.
    private JSONArray fields;
    private JSONArray groups;
    // Not filtered by layout, and always built as HiddenField instances.
    private JSONArray hidden_fields;
    private ScrollView formContainer;
    private LinearLayout form;
    // Flattened list of every built field, in group order; within each group, toggles come after
    // the other fields and buttons come last.
    private ArrayList<FormField> formFields;
    private JSONObject table_conf;
    private JSONObject args;
    private JSONObject actions;
    // Set only by an "onUpdateListenerGiven" message; while it is null, onUpdate computes results
    // but delivers them nowhere.
    private MIADataSenderTmpl1.UpdateListener updateListener;
    private String confirm_message;
    private BaseFormData baseFormData;
    // Written by selectField and read by setFieldValue; while it is null, set_field_value is
    // ignored.
    private String selectedFieldName;

    // Registers one runtime signal "s_<name>" per named inline field, so field "city" yields
    // signal "s_city". A missing "args" or inline_model_conf throws inside the try, and the
    // exception is only printed.
    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);

        try {

            JSONObject inline_model_conf = getComponent().optJSONObject("args").optJSONObject("inline_model_conf");

            JSONArray fields = inline_model_conf.optJSONArray("fields");

            // A missing or empty field list adds no signals.
            if (fields == null || fields.length() == 0) return;

            for (int i = 0; i < fields.length(); i++) {

                JSONObject field = fields.optJSONObject(i);

                // Entries that are not objects, or that have no "name", are skipped rather than
                // producing a signal with an empty name.
                if (field == null || !field.has("name")) continue;

                String name = field.optString("name");

                runtimeSignals.add(runtimeSignals.size(), new Signal.Runtime("s_" + name, "s_" + name));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The ScrollView wraps a single vertical LinearLayout; fillViewport lets short forms
        // stretch to the full height.
        formContainer = new ScrollView(getContext());
        formContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        formContainer.setVerticalScrollBarEnabled(false);
        formContainer.setHorizontalScrollBarEnabled(false);
        formContainer.setFillViewport(true); // Permette di estendere il contenuto a tutto lo spazio
        form = new LinearLayout(getContext());
        form.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.TOP);

        try {

            // Get Padding
            JSONArray table_insets_array = getComponent().optJSONObject("args").optJSONArray("table_insets");
            // Entries are read as [top, left, bottom, right] in dp. With ["8","16","8","16"] and
            // density 2, the padding becomes left 32, top 16, right 32, bottom 16. A missing array
            // or one with fewer than four entries throws and is caught, leaving no padding.
            int[] table_insets = new int[table_insets_array.length()];

            for (int i = 0; i < table_insets_array.length(); i++) {

                // Each value is parsed from its string form, scaled by screen density and
                // truncated toward zero.
                table_insets[i] = (int) (getResources().getDisplayMetrics().density * Float.parseFloat(table_insets_array.optString(i)));

            }

            form.setPadding(table_insets[1], table_insets[0], table_insets[3], table_insets[2]);
            form.setClipToPadding(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must precede the loop below, which reads groups, fields and hidden_fields.
        initialize();

        formFields = new ArrayList<>();

        // Only names listed in a group are built, so definitions absent from every group never
        // appear. A name that matches several definitions, compared case-insensitively, adds each
        // of them.
        for (int i = 0; i < groups.length(); i++) {

            ArrayList<FormField> arr_group = new ArrayList<>();

            try {

                for (int j = 0; j < groups.optJSONObject(i).optJSONArray("fields").length(); j++) {

                    for (int k = 0; k < fields.length(); k++) {

                        if (fields.optJSONObject(k).optString("name").equalsIgnoreCase(groups.optJSONObject(i).optJSONArray("fields").optString(j))) {

                            // put() writes "group_name" into the definition object itself, so the
                            // group travels with the field's own JSON.
                            FormField formField = FormFieldFactory.createFormField(this, getContext(), form, fields.optJSONObject(k).put("group_name", groups.optJSONObject(i).optString("name")), false);

                            arr_group.add(formField);

                        }

                    }

                    for (int k = 0; k < hidden_fields.length(); k++) {

                        if (hidden_fields.optJSONObject(k).optString("name").equalsIgnoreCase(groups.optJSONObject(i).optJSONArray("fields").optString(j))) {

                            FormField formField = new HiddenField(this, getContext(), form, hidden_fields.optJSONObject(k).put("group_name", groups.optJSONObject(i).optString("name")), true);

                            arr_group.add(formField);

                        }
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This is a stable reorder. A group [button, text, toggle] becomes [text, toggle]
            // after this pass and [text, toggle, button] after the next.
            ArrayList<FormField> toggleGoesDown = new ArrayList<>();
            for (FormField formField : arr_group) {
                if (formField.getJSONObject().optString("control_type").equalsIgnoreCase("toggle")) {
                    toggleGoesDown.add(formField);
                }
            }
            arr_group.removeAll(toggleGoesDown);
            arr_group.addAll(toggleGoesDown);

            ArrayList<FormField> buttonGoesDown = new ArrayList<>();
            for (FormField formField : arr_group) {
                if (formField.getJSONObject().optString("control_type").equalsIgnoreCase("button")) {
                    buttonGoesDown.add(formField);
                }
            }
            arr_group.removeAll(buttonGoesDown);
            arr_group.addAll(buttonGoesDown);


            formFields.addAll(arr_group);

        }

        // Hidden fields and fields without a view are not attached, but they stay in formFields,
        // so they still take part in validation and serialization.
        for (FormField formField : formFields) {
            if (formField == null) continue;
            if (formField.isHidden()) continue;
            if (formField.getView() != null) {

                form.addView(formField.getView());

            }
        }

        formContainer.addView(form);

        return (formContainer != null ? formContainer : new View(getContext()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Styling runs here, after the views are attached, and only for visible fields.
        for (FormField formField : formFields) {

            if (!formField.isHidden()) formField.styleView();

        }

        styleComponent(formContainer);
        componentIsReady();

    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Fires on every resume, not just the first one.
        fireSignal("onFormContainerDidLoad", null);

    }

    @Override
    public Object onMessageReceived(String src_uid, String sourceComponentName, Object msg) {

        // A msg that is not a MessageModel is replaced by an empty one before trigger_event is
        // read.
        MessageModel messageModel = new MessageModel();

        if (msg instanceof MessageModel)
            messageModel = (MessageModel) msg;

        String trigger_event = messageModel.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("onUpdateListenerGiven")) {

            if (messageModel.getExtra_info() instanceof MIADataSenderTmpl1.UpdateListener)
                updateListener = (MIADataSenderTmpl1.UpdateListener) messageModel.getExtra_info();
            // Runs immediately, so the new listener receives an initial validity snapshot.
            onUpdate();

        } else if (trigger_event.equalsIgnoreCase("showDialog")) {

            // Only the exact extra "forRequiredFields" restricts the check to required fields; any
            // other extra, or none, checks every field.
            showDialog(messageModel.getExtra_info() != null && messageModel.getExtra_info().toString().equalsIgnoreCase("forRequiredFields"));

        } else if (trigger_event.equalsIgnoreCase("getFormData")) {

            // Each FormField acts as its own serialization listener. The extra_info string is
            // passed through to serializeForm.
            ArrayList<FormSerializationListener> formSerializationListeners = new ArrayList<>();

            for (FormField formField : formFields) {
                formSerializationListeners.add(formField);
            }

            Object formdata = FormSerializationFactory.serializeForm(messageModel.getExtra_info().toString(), formSerializationListeners);

            Logger.onChannel(Channel.DEBUG, "# FORMDATA : " + formdata);

            // The fields are cleared after serializing, so the returned data is the only remaining
            // copy of the entered values.
            clearAllFields();

            return formdata;

        } else if (trigger_event.equalsIgnoreCase("dataChanged")) {

            // The message must be a JSONObject, or this cast throws.
            JSONObject message = (JSONObject) messageModel.getMessage();

            // This is true whenever args exists, since optString yields an empty string rather
            // than null for a missing key. Each key is then copied into the activity's intent
            // extras.
            if (getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").optString("model_provider_class") != null) {

                Iterator<String> keys = message.keys();

                while (keys.hasNext()) {

                    String key = keys.next();

                    Object val = message.opt(key);

                    Utils.copyBundleValue(key, val, getActivity().getIntent());

                }
            }

            // FormManager builds a data object for the named provider class over the form layout,
            // and updateView applies the message to it.
            baseFormData = FormManager.getFormView(getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optString("model_provider_class") : "", getActivity(), form, message, getComponent());

            baseFormData.updateView();

        }

        return null;
    }

    @Override
    public void onComponentsReady() {

        // Chains keyboard actions across the focusable EditTexts in form order. Three text fields
        // get Next, Next, Done.
        if (formFields != null && formFields.size() > 0) {

            ArrayList<EditText> focusableViews = new ArrayList<>();

            for (int i = 0; i < formFields.size(); i++) {

                FormField field = formFields.get(i);

                if (field != null) {

                    if (field.getFocusableView() != null) {

                        focusableViews.add(field.getFocusableView());

                    }

                }
            }

            for (int i = 0; i < focusableViews.size(); i++) {

                EditText view = focusableViews.get(i);

                if (view != null) {
                    if (i < focusableViews.size() - 1) {
                        view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    } else {
                        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                }
            }
        }

        // After the form is ready, asks the target uid for data, sending "false" as extra_info.
        MessageModel messageModel = new MessageModel();
        messageModel.setTrigger_event("dataRequested");
        messageModel.setExtra_info(Boolean.toString(false));
        getDispatcher().dispatchMessage(onTargetUidRequested(), messageModel);


    }

    // Loads the configuration with fallbacks. A missing or non-object part becomes an empty
    // JSONObject or JSONArray, so later loops see empty containers instead of null.
    // confirm_message falls back to "" if inline_model_conf is absent.
    private void initialize() {

        try {

            args = getComponent().optJSONObject("args");

        } catch (Exception e) {
            args = new JSONObject();
        }

        if (args == null)
            args = new JSONObject();

        try {

            table_conf = args.optJSONObject("table_conf");

        } catch (Exception e) {
            table_conf = new JSONObject();
        }

        if (table_conf == null)
            table_conf = new JSONObject();

        try {

            confirm_message = args.optJSONObject("inline_model_conf").optString("confirm_message");

        } catch (Exception e) {
            confirm_message = "";
        }

        try {

            actions = args.optJSONObject("inline_model_conf").optJSONObject("actions");

        } catch (Exception e) {
            actions = new JSONObject();
        }

        if (actions == null)
            actions = new JSONObject();

        try {

            groups = args.optJSONObject("inline_model_conf").optJSONArray("groups");

        } catch (Exception e) {
            groups = new JSONArray();
        }

        if (groups == null)
            groups = new JSONArray();

        try {
            fields = args.optJSONObject("inline_model_conf").optJSONArray("fields");
        } catch (Exception e) {
            fields = new JSONArray();
        }

        if (fields == null)
            fields = new JSONArray();

        try {
            hidden_fields = args.optJSONObject("inline_model_conf").optJSONArray("hidden_fields");
        } catch (Exception e) {
            hidden_fields = new JSONArray();
        }

        if (hidden_fields == null)
            hidden_fields = new JSONArray();

        // Drop fields whose control template has no matching layout resource
        for (int i = fields.length() - 1; i >= 0; i--) {

            // Iterating backwards keeps unvisited indices stable while entries are removed. The
            // template is lowercased and looked up as a layout resource name; an id of 0 means
            // there is no match, which includes an empty template.
            String controlTemplate = fields.optJSONObject(i) != null && fields.optJSONObject(i).optString("control_template") != null ? fields.optJSONObject(i).optString("control_template").toLowerCase() : "";

            int resID = getContext().getResources().getIdentifier(controlTemplate, "layout", getContext().getPackageName());

            if (resID == 0) {

                fields = JSONUtils.removeFromJSONArray(fields, i);

            }

        }

    }

    /**
     * Load Another Controller by Instance Id
     *
     * @param instance_id the Id of the Controller
     */
    public void loadControllerByInstanceId(String instance_id) {

        // The intent is marked with "isChild" true before the start is delegated, so permission
        // requests are handled first.
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

        Utils.copyBundleValue("isChild", true, intent);

        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);

    }

    /**
     * Update Method.
     * This Method invoke the given UpdateListener ( getting back controls validity from all fields )
     */
    public void onUpdate() {
        // Makes two passes over the fields. The first checks only required fields, meaning
        // isRequired is true or mandatory equals "1". The second checks every field and stops at
        // the first invalid one. Both flags start true, so an empty form reports both as valid. If
        // fields A (required, invalid) and B (optional, valid) exist, the result is
        // areRequiredFieldsValid=false and areAllFieldsValid=false.
        HashMap<String, Boolean> validation = new HashMap<>();
        Boolean areRequiredFieldsValid = true;
        Boolean areAllFieldsValid = true;
        for (FormField formField : formFields) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            // "mandatory" is compared as the string "1", so a numeric 1 in the JSON passes through
            // optString as "1" as well.
            boolean mandatory = formField.getJSONObject().has("mandatory") && formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1");

            if (isRequired || mandatory) {

                if (!formField.checkFieldValidity()) {

                    areRequiredFieldsValid = false;

                }
            }
        }

        for (FormField formField : formFields) {
            if (!formField.checkFieldValidity()) {

                areAllFieldsValid = false;
                break;

            }
        }

        validation.put("areRequiredFieldsValid", areRequiredFieldsValid);
        validation.put("areAllFieldsValid", areAllFieldsValid);

        if (updateListener != null)
            updateListener.onUpdated(validation);
    }

    /**
     * Clears the values of all form fields
     */
    public void clearAllFields() {

        // Null entries are skipped, and nothing happens before formFields exists.
        if (formFields != null) {

            for (FormField formField : formFields) {

                if (formField != null) {

                    formField.clearField();

                }
            }
        }
    }

    /**
     * Shows an error dialog for the first invalid field
     *
     * @param forRequiredFields Whether only required fields are checked
     * @return true if a dialog was shown
     */
    public boolean showDialog(boolean forRequiredFields) {
        // Walks the fields in formFields order and shows a dialog for the first failing field
        // only, then returns true. With forRequiredFields set, non-required fields are never
        // checked. Without it, every field is checked. It returns false when nothing fails.
        for (FormField formField : formFields) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean mandatory = formField.getJSONObject().has("mandatory") && formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1");

            if (forRequiredFields && (isRequired || mandatory)) {

                if (formField.checkFieldValidity()) {

                    continue;

                } else {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    String error = formField.getJSONObject().optString("validation_error");
                    // optString never returns null, so a missing "validation_error" arrives as ""
                    // and falls through to the string resource below.
                    if (error != null) {
                        error = StringUtils.localize(getContext(), error);
                    }
                    if (error == null || error.equalsIgnoreCase("") || error.length() == 0) {
                        error = getContext().getResources().getString(R.string.accept_privacy);
                    }
                    dialog.setMessage(error);
                    dialog.setPositiveButton(getActivity().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    dialog.show();

                    return true;

                }
            }

            if (!forRequiredFields && !formField.checkFieldValidity()) {

                // This is the same dialog as above, but it is reached for any invalid field when
                // forRequiredFields is false.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                String error = formField.getJSONObject().optString("validation_error");
                if (error != null) {
                    error = StringUtils.localize(getContext(), error);
                }
                if (error == null || error.equalsIgnoreCase("") || error.length() == 0) {
                    error = getContext().getResources().getString(R.string.accept_privacy);
                }
                dialog.setMessage(error);
                dialog.setPositiveButton(getActivity().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                dialog.show();

                return true;
            }
        }
        return false;
    }

    /**
     * Validation method.
     * This method invokes checkFieldValidity() on the required fields
     *
     * @return Error string of the last invalid required field, or null
     */
    private String isFormValid() {
        // Unlike showDialog, this keeps scanning, so the message of the last invalid required
        // field wins. An invalid field without "validation_error" yields "", which is non-null, so
        // callers still treat the form as invalid.
        String errorMessage = null;
        for (FormField formField : formFields) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean mandatory = formField.getJSONObject().has("mandatory") && formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1");

            if (isRequired || mandatory) {

                if (formField.checkFieldValidity()) {

                    continue;

                } else {

                    errorMessage = formField.getJSONObject().optString("validation_error");

                }
            }
        }

        return errorMessage;
    }

    /************
     * SIGNALS  *
     ************/

    /**
     * On Field Interaction Method
     *
     * @param formField Field Requester
     */
    public void onFieldInteraction(FormField formField) {

        // If onFieldRequested throws, the signal still fires, but with a null name.
        String fieldName = null;

        try {

            fieldName = formField.onFieldRequested();

        } catch (Exception e) {
            e.printStackTrace();
        }

        fireSignal("onFieldInteraction", fieldName);

    }

    /************
     * INCOMING *
     ************/

    /**
     * Perform Data Send Method
     *
     * @param value Generic Object
     */
    private void performDataSend(Object value) {

        String err = isFormValid();
        if (err != null) {

            fireSignal("onValidationErrorMessage", err);

        } else {

            // The form.data signal carries no payload; receivers must pull values separately.
            fireSignal("onFormData", null);

        }
    }

    /**
     * Form Serialization Method
     *
     * @param value Generic Object
     */
    private void formSerialize(Object value) {

        String err = isFormValid();
        if (err != null) {

            fireSignal("onValidationErrorMessage", err);

        } else {

            ArrayList<FormSerializationListener> formSerializationListeners = new ArrayList<>();

            for (FormField formField : formFields) {
                formSerializationListeners.add(formField);
            }

            // Passes null where getFormData passes its extra_info. Unlike getFormData, this path
            // leaves the fields filled.
            Object formdata = FormSerializationFactory.serializeForm(null, formSerializationListeners);

            fireSignal("onSerializedData", formdata);

        }
    }

    /**
     * Form DeSerialization Method
     *
     * @param value Generic Object
     */
    private void formDeserialize(Object value) {

        // Expects a two-level mapping of group name to field name to value. A Gson LinkedTreeMap
        // group is converted to JSONObject first, and top-level values of any other type are
        // ignored. For example, {"contact": {"city": "x"}} sets field "city" in group "contact".
        if (value != null && value instanceof JSONObject) {

            JSONObject formData = (JSONObject) value;

            Iterator<String> keys = formData.keys();

            while (keys.hasNext()) {

                String key = keys.next();

                Object val = formData.opt(key);

                if (val != null && val instanceof JSONObject) {

                    deserializeGroup(key, (JSONObject) val);

                } else if (val != null && val instanceof LinkedTreeMap) {

                    deserializeGroup(key, JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) val));

                }
            }
        }
    }

    /**
     * Group Deserialization Method
     *
     * @param group String
     * @param data  JSON
     */
    private void deserializeGroup(String group, JSONObject data) {

        Iterator<String> iterator = data.keys();

        while (iterator.hasNext()) {

            String iterated_field = iterator.next();

            Object subData = data.opt(iterated_field);

            if (subData != null) {

                deserializeField(group, iterated_field, subData);

            }
        }
    }

    /**
     * Field Deserialization Method
     *
     * @param group String indicating group name
     * @param field String indicating field name
     * @param data  Object indicating JSON Data
     */
    private void deserializeField(String group, String field, Object data) {

        for (FormField iterated_field : formFields) {

            // Both the group and the field name must match, case-insensitively, so fields with the
            // same name in different groups are told apart. Every match receives the value.
            if (group != null && group.equalsIgnoreCase(iterated_field.onGroupRequested()) && field != null && field.equalsIgnoreCase(iterated_field.onFieldRequested())) {

                iterated_field.onSetValueRequested(data);

            }
        }
    }

    /**
     * Field value requester
     *
     * @param value String with field name
     */
    private void getFieldValue(Object value) {

        if (value != null && value instanceof String) {

            String field = value.toString();

            for (FormField iterated_field : formFields) {

                // Fires onValue once per matching field: never if no field matches, and more than
                // once if several fields share the name.
                if (iterated_field.onFieldRequested().equalsIgnoreCase(field)) {

                    fireSignal("onValue", iterated_field.onGetValueRequested());

                }
            }
        }
    }

    /**
     * Set field value Method
     *
     * @param value String with field value
     */
    private void setFieldValue(Object value) {

        // Requires an earlier select_field. The value must be a String, and the selection
        // persists, so repeated calls keep writing to the same field.
        if (value != null && value instanceof String && selectedFieldName != null) {

            value.toString();

            for (FormField iterated_field : formFields) {

                if (iterated_field.onFieldRequested().equalsIgnoreCase(selectedFieldName)) {

                    iterated_field.onSetValueRequested(value);

                }
            }
        }
    }

    /**
     * Select Field Method
     *
     * @param value String with field name
     */
    private void selectField(Object value) {

        if (value != null && value instanceof String) {

            selectedFieldName = value.toString();

        }
    }

    /**
     * Set All Field Values Method
     *
     * @param value JSON Object mapping field names to values
     */
    private void setAllFieldValues(Object value) {

        if (value != null && value instanceof JSONObject) {

            JSONObject data = (JSONObject) value;

            Iterator<String> keys = data.keys();

            while (keys.hasNext()) {

                String key = keys.next();

                Object val = data.opt(key);

                // Matches on field name only, ignoring groups, so a name present in two groups
                // gets the same value in both.
                for (FormField iterated_field : formFields) {

                    if (iterated_field.onFieldRequested().equalsIgnoreCase(key)) {

                        iterated_field.onSetValueRequested(val);

                    }
                }
            }
        }
    }
}
