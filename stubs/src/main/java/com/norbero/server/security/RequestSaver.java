/* Stand-in for the maker's server.security bundle: only what the client plug-in calls. */
package com.norbero.server.security;

import javax.servlet.http.HttpServletRequest;

/** Keeps the URL a user asked for in the session, for the sign-in to return to. */
public final class RequestSaver {
    public static final String SAVED_REQUEST = "savedRequest";

    private RequestSaver() {
    }

    public static void saveRequest(HttpServletRequest request) {
        String query = request.getQueryString();
        String url = request.getRequestURI() + (query == null ? "" : "?" + query);
        request.getSession().setAttribute(SAVED_REQUEST, url);
    }
}
