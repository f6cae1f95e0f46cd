package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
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
public class MIAIsNullComponent extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void check(Object object) {
        boolean isNull = object == null || object == JSONObject.NULL || "".equals(object);
        fireSignal(isNull ? "onIsNull" : "onIsNotNull", object);
    }
}
