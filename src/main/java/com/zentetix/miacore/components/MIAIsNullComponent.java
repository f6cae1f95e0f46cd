package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Emits its input on "is_null" when it is null (or JSON null or an empty string), else on
 * "is_not_null".
 */
@Receptors({@Receptor({"check", "check"})})
@Signals({@Signal({"is_null", "onIsNull"}), @Signal({"is_not_null", "onIsNotNull"})})
public class MIAIsNullComponent extends MIAHeadlessComponent {

    private void check(Object object) {
        // Only the exact empty string counts; " " or an empty array is not null.
        boolean isNull = object == null || object == JSONObject.NULL || "".equals(object);
        // The input is passed on unchanged on either signal.
        fireSignal(isNull ? "onIsNull" : "onIsNotNull", object);
    }
}
