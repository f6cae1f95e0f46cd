package com.zentetix.miacore.provider;

/**
 * Kinds of {@link Factory}.
 */
public enum Type {
    /**
     * Each Factory subclass returns one of these from getType.
     */
    CELL,
    HEADER_FOOTER,
    COMPONENT,
    CONTROLLER,
    PUSH_NOTIFICATION,
    VIEW_MODEL
}
