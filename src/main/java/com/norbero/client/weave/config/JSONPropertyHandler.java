package com.norbero.client.weave.config;

import java.util.AbstractList;

import org.apache.commons.jxpath.DynamicPropertyHandler;
import org.apache.commons.jxpath.JXPathIntrospector;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets JXPath walk org.json trees: a JSONObject's keys are its child nodes (and attributes), and
 * a JSONArray is reached as a List whose items are the array's elements. Removing or creating a
 * path changes the org.json objects themselves.
 */
public class JSONPropertyHandler implements DynamicPropertyHandler {

    /** Teaches JXPath the org.json types; called once where the program starts. */
    public static void register() {
        JXPathIntrospector.registerDynamicClass(JSONObject.class, JSONPropertyHandler.class);
    }

    @Override
    public String[] getPropertyNames(Object object) {
        String[] names = JSONObject.getNames((JSONObject) object);
        return names == null ? new String[0] : names;
    }

    @Override
    public Object getProperty(Object object, String propertyName) {
        return wrap(((JSONObject) object).opt(propertyName));
    }

    /** A null value removes the key. */
    @Override
    public void setProperty(Object object, String propertyName, Object value) {
        ((JSONObject) object).put(propertyName, unwrap(value));
    }

    private static Object wrap(Object value) {
        if (value instanceof JSONArray) {
            return new JSONArrayList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Object unwrap(Object value) {
        return value instanceof JSONArrayList ? ((JSONArrayList) value).array : value;
    }

    /** A JSONArray seen as a List: every change goes to the array. */
    private static final class JSONArrayList extends AbstractList<Object> {
        private final JSONArray array;

        JSONArrayList(JSONArray array) {
            this.array = array;
        }

        @Override
        public Object get(int index) {
            return wrap(array.opt(index));
        }

        @Override
        public int size() {
            return array.length();
        }

        @Override
        public Object set(int index, Object element) {
            Object previous = get(index);
            array.put(index, unwrap(element));
            return previous;
        }

        /** JXPath only appends when it creates a path. */
        @Override
        public void add(int index, Object element) {
            array.put(index, unwrap(element));
        }

        @Override
        public Object remove(int index) {
            return wrap(array.remove(index));
        }
    }
}
