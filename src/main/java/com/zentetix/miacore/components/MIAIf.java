/*
 * Decides whether a value counts as true and forwards that same value on the matching signal, so a
 * flow can branch on it.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Emits its input on "true" when it holds (not null, not false, not 0, not empty) and on "false"
 * otherwise.
 */
@Receptors({@Receptor({"evaluate", "evaluate"})})
@Signals({@Signal({"true", "onTrue"}), @Signal({"false", "onFalse"})})
public class MIAIf extends MIAHeadlessComponent {

    // Null and JSON null are false, and a Boolean is itself. A number is false only at zero,
    // including -0.0. A string is false when empty, exactly "0", or "false" in any case. Every
    // other object is true, including empty arrays and objects. For example, "FALSE" is false, but
    // " 0" is true because it is not exactly "0".
    static boolean isTrue(Object object) {
        if (object == null || object == JSONObject.NULL) return false;
        if (object instanceof Boolean) return (Boolean) object;
        if (object instanceof Number) return ((Number) object).doubleValue() != 0;
        if (object instanceof String) {
            String s = (String) object;
            return s.length() > 0 && !s.equalsIgnoreCase("false") && !s.equals("0");
        }
        return true;
    }

    private void evaluate(Object object) {
        // The original input is passed on, not the computed boolean.
        fireSignal(isTrue(object) ? "onTrue" : "onFalse", object);
    }
}
