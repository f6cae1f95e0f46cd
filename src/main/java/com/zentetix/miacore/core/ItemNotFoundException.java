/*
 * A checked exception whose message is kept in a static field, so setMessage changes the message
 * of every instance, current and future.
 */
package com.zentetix.miacore.core;

public final class ItemNotFoundException extends Exception {

    private static final long serialVersionUID = -6700910543584649087L;
    private static String message = "Item data is removed somehow!";

    public ItemNotFoundException() {
        super(message);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message){
        ItemNotFoundException.message = message;
    }
}
