/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.http;

/**
 * Receives the response body, then fills a response object from it.
 */
public interface ResponsePackage<T> {

    void setContext(byte[] data);

    void getResponseData(Object response);
}
