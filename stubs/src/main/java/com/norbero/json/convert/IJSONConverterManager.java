/* Stand-in for the maker's json.convert bundle: only what the client plug-in calls. */
package com.norbero.json.convert;

import org.json.JSONException;

public interface IJSONConverterManager {
    Object convert(Object object) throws UnsupportedConversionException, JSONException;

    IJSONConverter getConverter(Class<?> clazz);
}
