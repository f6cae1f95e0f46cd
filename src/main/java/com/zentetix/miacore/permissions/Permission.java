package com.zentetix.miacore.permissions;

/**
 * A permission (or permission group) name with the code used as its request code.
 */
public class Permission {
    /**
     * code is used as the request code, so each permission needs its own to tell answers apart.
     */
    public int code;
    public String name;

    public Permission(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
