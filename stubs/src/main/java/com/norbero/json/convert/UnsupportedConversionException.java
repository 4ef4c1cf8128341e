/* Stand-in for the maker's json.convert bundle: only what the client plug-in calls. */
package com.norbero.json.convert;

public class UnsupportedConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedConversionException(String message) {
        super(message);
    }
}
