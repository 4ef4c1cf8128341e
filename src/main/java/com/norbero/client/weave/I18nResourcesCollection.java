/*
 * Holds one set of localized strings parsed from a JSON config, tagged with the locale given by
 * its "lang" value or with no locale. The constructor reads both once. getResources then hands the
 * map only to a caller asking for exactly that locale, so the manager can merge collections level
 * by level.
 */
package com.norbero.client.weave;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class I18nResourcesCollection {

	private final Locale locale;
	private final Map<String, String> resources;
	
	public I18nResourcesCollection(JSONObject config) throws JSONException {
		locale = getLocale (config);
		resources = getResources (config);
	}

	private Locale getLocale (JSONObject config) {
		// With no "lang" entry the collection has no locale. Otherwise a string such as "fr_FR" is
		// parsed by LocaleUtils, which throws on a malformed value.
		String lang = config.optString("lang", null);
		if (lang != null) {
			return LocaleUtils.toLocale(lang);
		}
		return null;
	}
	
	private Map<String,String> getResources (JSONObject config) throws JSONException {
		Map<String, String> resources = new HashMap<String, String>();
		
		// Three layouts are accepted: "resource" as an array of {id, content} objects, or as one
		// such object. If "resource" is neither, the whole config is flattened into dotted keys.
		Object resource = config.opt("resource");
		if (resource instanceof JSONArray) {
			for (int i=0; i < ((JSONArray)resource).length(); i++) {
				JSONObject o = ((JSONArray)resource).getJSONObject(i);
				String id = o.getString("id");
				String content = o.getString("content");
				resources.put(id, content);
			}
			return resources;
		} else if (resource instanceof JSONObject) {
			String id = ((JSONObject)resource).getString("id");
			String content = ((JSONObject)resource).getString("content");
			resources.put(id, content);
		} else {
			register(resources, config, null);
		}
		return resources;
	}
	
	
	/**
	 * Flattens nested objects depth first, so {"menu": {"file": "File"}} yields "menu.file" ->
	 * "File". Non-object values, arrays included, are stored through toString.
	 */
	private void register(Map<String, String> resources, JSONObject config, String prefix) throws JSONException {
		Iterator<String> iter = config.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = config.get(key);
			
			register(resources, key, value, prefix);
		}
	}

	private void register(Map<String, String> resources, String name,
			Object value, String prefix) throws JSONException {
		if (value instanceof JSONObject) {
			if (prefix != null) {
				register(resources, (JSONObject)value, prefix + "." + name);
			} else {
				register(resources, (JSONObject)value, name);
			}
		} else {
			if (prefix != null) {
				resources.put(prefix + "." + name, value.toString());
			} else {
				resources.put(name, value.toString());
			}
		}
	}

	
	public Map<String,String> getResources(Locale locale) {
		// Two null locales also match, which is how locale-neutral collections are picked; any
		// other mismatch gives null. The returned map is the field itself.
		if (( locale == null && this.locale == null) || locale != null && locale.equals(this.locale)) {
			return resources;
		}
		
		return null;
	}
	
}
