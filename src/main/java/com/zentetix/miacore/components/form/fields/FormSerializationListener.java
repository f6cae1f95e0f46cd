package com.zentetix.miacore.components.form.fields;

/**
 * A form field as seen by a serialization policy: its group, its name and its value.
 */
public interface FormSerializationListener {

    String onGroupRequested();

    String onFieldRequested();

    /**
     * The value always comes back as a string, whatever the kind of field.
     */
    String onGetValueRequested();

    /**
     * Sets the value of the field; fields that cannot take a value (FormDate) ignore it.
     */
    default void onSetValueRequested(Object value) {
    }
}
