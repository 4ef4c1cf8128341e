/* Stand-in for the maker's json.convert bundle: only what the client plug-in calls. */
package com.norbero.json.convert;

import org.json.JSONException;

public interface IJSONConverter {
    Object convert(Object object, IJSONConverterManager manager) throws UnsupportedConversionException, JSONException;
}
