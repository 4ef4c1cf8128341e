/* Stand-in for the maker's server.security bundle: only what the client plug-in calls. Sign-in is
 * not rebuilt, so every request passes; users are told apart by UserFactory. All instances are
 * one context, so the servlets registered with any of them can dispatch to each other. */
package com.norbero.server.security;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class SecureHttpContext implements HttpContext {

    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    public URL getResource(String name) {
        return null;
    }

    public String getMimeType(String name) {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SecureHttpContext;
    }

    @Override
    public int hashCode() {
        return SecureHttpContext.class.hashCode();
    }
}
