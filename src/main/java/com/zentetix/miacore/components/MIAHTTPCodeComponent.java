package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIAHeadlessComponent;
import com.zentetix.miacore.core.HttpCode;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Sorts an HTTP status code (a number, an HttpCode or a response) into success (2xx) or failure, emitting the
 * code on "success" or "failure".
 */
@Receptors({@Receptor({"code", "checkCode"})})
@Signals({@Signal({"success", "onSuccess"}), @Signal({"failure", "onFailure"})})
public class MIAHTTPCodeComponent extends MIAHeadlessComponent {

    private void checkCode(Object object) {
        int code;
        try {
            // A response is reduced to its HttpCode, then handled like one.
            if (object instanceof ResponseObject) object = ((ResponseObject) object).getHttpCode();
            if (object instanceof HttpCode) code = ((HttpCode) object).getCodeValue().code;
            else code = (int) Double.parseDouble(String.valueOf(object));
        } catch (Exception e) {
            // Unreadable input fires failure with the original object rather than a code.
            fireSignal("onFailure", object);
            return;
        }
        // Only 200 to 299 count as success, so 3xx redirects go to failure.
        fireSignal(code >= 200 && code < 300 ? "onSuccess" : "onFailure", code);
    }
}
