/* Stand-in for the maker's server.user bundle: only what the client plug-in calls. Sign-in is
 * not rebuilt: the user is the name in an HTTP Basic Authorization header (the password is not
 * checked), anonymous without one; the locale is the request's. */
package com.norbero.server.user;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class UserFactory {
    private UserFactory() {
    }

    public static User createUser(HttpServletRequest request, HttpServletResponse response) {
        String name = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                name = colon < 0 ? credentials : credentials.substring(0, colon);
            } catch (IllegalArgumentException e) {
                name = null;
            }
            if (name != null && name.isEmpty()) {
                name = null;
            }
        }
        return new User(name, request.getLocale());
    }
}
