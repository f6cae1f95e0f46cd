package com.zentetix.miacore.core;

/**
 * HTTP status of a response, as a named code plus the number the server sent.
 */
public class HttpCode {

    /**
     * Each constant carries its HTTP status number.
     */
    public enum Code {

        HTTP_OK(200),
        HTTP_NOT_FOUND(404),
        HTTP_INTERNAL_ERROR(500),
        /**
         * No answer: no connection could be made or the request failed before a status came.
         */
        HTTP_NOT_CONNECTED(-1),
        /**
         * Any other status number.
         */
        NULL(999);
        public int code;

        Code(int code) { this.code = code; }
    }

    private final Code code;
    private final int codeInteger;

    /**
     * Numbers that have no constant map to NULL but keep their number, e.g. 401 gives NULL(401).
     */
    public HttpCode(int code) {
        this.code = integerToValue(code);
        this.codeInteger = code;
    }

    public HttpCode(Code code) {
        this.code = code;
        this.codeInteger = code.code;
    }

    public Code getCodeValue() { return this.code; }

    private Code integerToValue(int code) {
        for (int i = 0; i < Code.values().length; i++) {
            if (Code.values()[i].code == code) return Code.values()[i];
        }
        return Code.NULL;
    }

    @Override
    public String toString() {
        // Example output: "HTTP_OK(200)".
        return this.code + "(" + this.codeInteger + ")";
    }
}
