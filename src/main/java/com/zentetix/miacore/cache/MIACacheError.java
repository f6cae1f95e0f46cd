package com.zentetix.miacore.cache;

/**
 * HTTP STATUS CODES FOR MIA ERRORS
 */
public class MIACacheError {

    /**
     * Each constant carries its HTTP-style status number.
     */
    public enum Code {

        NOT_FOUND(404),         // MIA Error Description : The specified resource path could not be found.
        UNAVAILABLE(503),       // MIA Error Description : The specified resource not available.
        NOT_IMPLEMENTED(501),   // MIA Error Description : The specified action path could not be implemented.
        INTERNAL_ERROR(500),    // MIA Error Description : Generic Data Source Error.
        OK(200),                // MIA Status Description : All OK.
        /**
         * 999 is the fallback for any code not listed above.
         */
        NULL(999);              // MIA Error Description : NULL Action
        public int code;

        Code(int code) { this.code = code; }

    }
    private final Code code;

    public MIACacheError() { this.code = Code.NULL; }

    /**
     * Unknown numbers map to NULL, e.g. 418 gives NULL(999).
     */
    public MIACacheError(int code) {
        this.code = integerToValue(code);
    }

    public MIACacheError(Code errorCode) { this.code = errorCode; }

    public int getCodeInteger() {
        return valueToInteger(this.code);
    }

    public Code getCodeValue() { return this.code; }

    public String getCodeString() {
        return this.code.toString();
    }

    /**
     * Linear search of the constants; first matching number wins.
     */
    private Code integerToValue(int code) {
        for (int i = 0; i < Code.values().length; i++) {
            if (Code.values()[i].code == code) return Code.values()[i];
        }
        return Code.NULL;
    }

    private int valueToInteger(Code code) {
        for (int i = 0; i < Code.values().length; i++) {
            if (Code.values()[i] == code) return Code.values()[i].code;
        }
        return Code.NULL.code;
    }

    @Override
    public String toString() {
        // Example output: "OK : OK(200)".
        return this.getCodeValue() + " : " + this.getCodeString() + "(" + this.getCodeInteger() + ")";
    }


}
