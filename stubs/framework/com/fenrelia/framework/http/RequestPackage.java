/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.http;

import org.apache.http.HttpEntity;

import java.util.Hashtable;

/**
 * What KGHttpClient sends: the URL, its query (appended as it is), and the headers.
 */
public interface RequestPackage {

    String getUrl();

    int getRequestType();

    String getGetRequestParams();

    HttpEntity getPostRequestEntity();

    Hashtable<String, String> getRequestHeaders();

    Hashtable<String, Object> getSettings();
}
