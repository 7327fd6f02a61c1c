/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.http;

import java.io.Serializable;

/**
 * A parsed answer: response is set once the server answered, ok once its data was usable.
 */
public class HttpResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean ok;
    private boolean response;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }
}
