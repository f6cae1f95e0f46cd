/*
 * Non-UI component that holds one value and answers receptor calls by firing signals about it. The
 * comparison string is read once from args in onCreate. Receptor methods either store a new value
 * (setValue, compareString, setAndCheck, setAndValidate) or test the stored one: equal to the
 * comparison string ignoring case, null or not, String or not. setRetainInstance keeps the stored
 * value across configuration changes.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Each receptor pairs an incoming event name with the private method that handles it; each signal
 * pairs an outgoing name with the name passed to fireSignal.
 */
@Receptors({
        @Receptor({"string_validator.compareString", "compareString"}),
        @Receptor({"string_validator.toString", "toString"}),
        @Receptor({"string_validator.validate", "validate"}),
        @Receptor({"string_validator.set_value", "setValue"}),
        @Receptor({"string_validator.check", "check"}),
        @Receptor({"string_validator.set_and_check", "setAndCheck"}),
        @Receptor({"string_validator.set_and_validate", "setAndValidate"})
})
@Signals({
        @Signal({"string_validator.is_string", "onString"}),
        @Signal({"string_validator.not_string", "onNotString"}),
        @Signal({"string_validator.not_null", "onNotNull"}),
        @Signal({"string_validator.is_null", "onNull"}),
        @Signal({"string_validator.are_equals", "onEquals"}),
        @Signal({"string_validator.not_equals", "onNotEquals"}),
        @Signal({"string_validator.convertedString", "onConvertedString"})
})
public class MIAStringValidatorComponent extends MIABaseComponent {

    private String comparison_string = "";
    // Held as Object because setValue stores a String or null while setAndCheck and setAndValidate
    // store the argument as given, so validate can report onNotString, for example after
    // setAndValidate receives a number.
    private Object to_compare_string = "";

    @Override
    public boolean hasUI(){
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            comparison_string = getComponent().optJSONObject("args").optString("comparison_string");
        }catch (Exception e){
            e.printStackTrace();
        }
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String targetUid, String trigger_event, Object message){
        return null;
    }

    private void compareString(Object string){
        setValue(string);
        // setValue turns a null argument into null, so compareString(null) fires no signal.
        if(to_compare_string != null) {
            // Example: comparison "Yes" and input "yes" fires onEquals with "yes"; input "no"
            // fires onNotEquals with "no".
            if (comparison_string.equalsIgnoreCase(to_compare_string.toString())) fireSignal("onEquals", to_compare_string);
            else fireSignal("onNotEquals", to_compare_string);
        }
    }

    // The argument is ignored; only a stored String is emitted, and nothing fires otherwise.
    private void toString(Object object){
        if(to_compare_string != null && to_compare_string instanceof String) fireSignal("onConvertedString", to_compare_string);
    }

    private void validate(Object string){
        if(to_compare_string != null) {
            if (to_compare_string instanceof String) fireSignal("onString", to_compare_string);
            else fireSignal("onNotString", to_compare_string);
        }
    }

    private void setValue(Object string){
        to_compare_string = string != null? string.toString() : null;
    }

    private void check(Object string){
        if(to_compare_string == null) fireSignal("onNull", to_compare_string);
        else fireSignal("onNotNull", to_compare_string);
    }

    private void setAndCheck(Object to_compare){
        // A null argument keeps the previous value, so check reports on whatever was stored
        // before.
        if(to_compare != null) to_compare_string = to_compare;
        check(to_compare_string);
    }

    private void setAndValidate(Object to_compare){
        if(to_compare != null) to_compare_string = to_compare;
        validate(to_compare_string);
    }

}
