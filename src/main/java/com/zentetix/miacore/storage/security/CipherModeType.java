/*
 * Enum of two cipher block modes, each holding the mode name its getter returns.
 */
package com.zentetix.miacore.storage.security;

public enum CipherModeType {
    CBC("CBC"),
    ECB("ECB");

    private String mName;

    private CipherModeType(String name) {
        this.mName = name;
    }

    public String getAlgorithmName() {
        return this.mName;
    }
}
