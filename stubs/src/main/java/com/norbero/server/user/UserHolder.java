/* Stand-in for the maker's server.user bundle: only what the client plug-in calls. */
package com.norbero.server.user;

/** The user of the request this thread is serving. */
public final class UserHolder {
    private static final ThreadLocal<User> USER = new ThreadLocal<User>();

    private UserHolder() {
    }

    public static User getUser() {
        return USER.get();
    }

    public static void setUser(User user) {
        USER.set(user);
    }

    public static void clearUser() {
        USER.remove();
    }
}
