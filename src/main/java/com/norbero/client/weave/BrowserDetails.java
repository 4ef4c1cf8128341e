package com.norbero.client.weave;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the browser and operating system from a User-Agent header. Each answer is
 * {name, version, short name}; the short name has no dots or spaces, so it fits a monitor label.
 */
public final class BrowserDetails {

    private static final String[] UNKNOWN = {"Unknown", "", "unknown"};

    // name, pattern whose first group is the version, short name; the first match wins
    private static final Object[][] BROWSERS = {
        {"Edge", Pattern.compile("Edg(?:e|A|iOS)?/([\\d.]+)"), "edge"},
        {"Opera", Pattern.compile("(?:OPR|Opera)/([\\d.]+)"), "opera"},
        {"Chrome", Pattern.compile("(?:Chrome|CriOS)/([\\d.]+)"), "chrome"},
        {"Firefox", Pattern.compile("(?:Firefox|FxiOS)/([\\d.]+)"), "firefox"},
        {"Internet Explorer", Pattern.compile("(?:MSIE |Trident/.*rv:)([\\d.]+)"), "ie"},
        {"Safari", Pattern.compile("Version/([\\d.]+).*Safari/"), "safari"},
    };

    private static final Object[][] SYSTEMS = {
        {"Windows", Pattern.compile("Windows NT ([\\d.]+)"), "windows"},
        {"Android", Pattern.compile("Android ([\\d.]+)"), "android"},
        {"iOS", Pattern.compile("(?:iPhone|iPad|iPod).* OS ([\\d_]+)"), "ios"},
        {"Mac OS X", Pattern.compile("Mac OS X ([\\d_.]+)"), "mac"},
        {"Linux", Pattern.compile("Linux()"), "linux"},
    };

    private BrowserDetails() {
    }

    public static String[] getBrowser(String userAgent) {
        return find(BROWSERS, userAgent);
    }

    public static String[] getOS(String userAgent) {
        return find(SYSTEMS, userAgent);
    }

    private static String[] find(Object[][] table, String userAgent) {
        if (userAgent != null) {
            for (Object[] row : table) {
                Matcher m = ((Pattern) row[1]).matcher(userAgent);
                if (m.find()) {
                    return new String[] {(String) row[0], m.group(1), (String) row[2]};
                }
            }
        }
        return UNKNOWN.clone();
    }
}
