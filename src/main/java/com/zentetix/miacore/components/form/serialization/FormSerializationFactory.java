/*
 * Chooses a serialization policy by name and returns what it builds: "default", in any case,
 * selects DefaultFormSerializationPolicy, any other name selects BaseFormSerializationPolicy, and
 * a null field list returns null without building anything.
 */
package com.zentetix.miacore.components.form.serialization;

import com.zentetix.miacore.components.form.fields.FormSerializationListener;
import com.zentetix.miacore.components.form.serialization.policies.BaseFormSerializationPolicy;
import com.zentetix.miacore.components.form.serialization.policies.DefaultFormSerializationPolicy;

import java.util.ArrayList;

/**
 * The form serialization is tied to different policies
 *
 */

public class FormSerializationFactory {
    public static Object serializeForm(String serialization_policy, ArrayList<FormSerializationListener> fields){
        if(fields!=null){
            // A null policy becomes empty so the comparison cannot throw and the base policy is
            // used.
            serialization_policy = serialization_policy!=null?serialization_policy:"";
            if(serialization_policy.equalsIgnoreCase("default")){
                return new DefaultFormSerializationPolicy(fields).serializeForm();
            }else{
                return new BaseFormSerializationPolicy(fields).serializeForm();
            }
        }
        return null;
    }
}
