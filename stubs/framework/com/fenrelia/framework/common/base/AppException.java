/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.common.base;

/**
 * A failed request. The type is the HTTP status, or -1 when the server could not be reached.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int type;

    public AppException(int type, Throwable cause) {
        super("request failed: " + type, cause);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
