package com.zentetix.miacore.components.form.serialization.policies;

import com.zentetix.miacore.components.form.fields.FormSerializationListener;

import java.util.ArrayList;

/**
 * Turns the values of a form's fields into the object sent for the form.
 */
public abstract class FormSerializationPolicy {

    protected ArrayList<FormSerializationListener> formSerializationListeners;

    /**
     * The list is kept by reference, so fields added to it later are serialized too.
     */
    public FormSerializationPolicy(ArrayList<FormSerializationListener> formSerializationListeners) {
        this.formSerializationListeners = formSerializationListeners;
    }

    public abstract Object serializeForm();
}
