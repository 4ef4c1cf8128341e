/*
 * Localizes client configuration objects. For ids starting with "client.config." that carry a
 * JSONObject, it gets the merged resource strings for the current user's locale and walks the JSON
 * tree, replacing each string of the form "%key" with its resource. In every other case the object
 * comes back unchanged: a missing user or locale, an empty resource map, or a JSONException. The
 * tree is edited in place, so the returned object is the same instance passed in.
 */
package com.norbero.client.weave;

import com.norbero.server.script.init.IInitFilter;
import com.norbero.server.script.init.ProvisioningException;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class I18nClientFilter implements IInitFilter {

	private final I18nResourcesManager resourcesManager;

	public I18nClientFilter(I18nResourcesManager resourcesManager) {
		this.resourcesManager = resourcesManager;
	}

	@Override
	public Object filter(String id, Object object)
			throws ProvisioningException {
		if (id.startsWith("client.config.") && object instanceof JSONObject) {
			try {
				User user = UserHolder.getUser();
				if (user == null) {
					return object;
				}

				Locale locale = user.getLocale();
				if (locale == null) {
					return object;
				}
				
				Map<String,String> resources = resourcesManager.getResources(locale);
				// An empty map could not replace anything, so the walk is skipped.
				if (resources.size() <= 0) {
					return object;
				}
				
				ResourcesFilter filter = new ResourcesFilter(resources);
				return filter.filter((JSONObject) object);
			} catch (JSONException e) {
				// Strings already replaced before the exception stay replaced, since the edits
				// were made in place.
				return object;
			}
		}

		return object;
	}

	private static class ResourcesFilter {
		private final Map<String,String> resources;

		public ResourcesFilter(Map<String, String> resources) {
			this.resources = resources;
		}
		
		public JSONObject filter(JSONObject config) throws JSONException {
			filter((Object)config);
			return config;
		}
		
		/**
		 * Dispatches on the value type. Only a String can give a non-null result. The object and
		 * array branches edit their contents in place and return null, which tells the caller to
		 * keep the existing value.
		 */
		public Object filter(Object object) throws JSONException {
			if (object instanceof JSONObject) {
				return replace((JSONObject) object);
			} else if (object instanceof JSONArray) {
				return replace((JSONArray) object);
			} else if (object instanceof String) {
				return replace((String) object);
			}

			return object;
		}
		
		private JSONObject replace(JSONObject object) throws JSONException {
			Iterator<String> iter = object.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = object.get(key);
				Object replace = filter(value);
				if (replace != null) {
					object.put(key, replace);
				}
			}
			return null;
		}
		
		private JSONArray replace (JSONArray array) throws JSONException {
			
			for (int i=0; i < array.length(); i++) {
				Object object = array.get(i);
				Object replace = filter(object);
				if (replace != null) {
					array.put(i, replace);
				}
			}
			
			return null;
		}
		
		private String replace (String string) {
			// The key is the text after the leading "%". With resources {"menu.save": "Save"},
			// "%menu.save" becomes "Save", while "%" alone or "%unknown" give null and stay as
			// they were.
			if (string.startsWith("%") && string.length() > 1) {
				String replace = resources.get(string.substring(1));
				if (replace != null) {
					return replace;
				}
			}
			
			return null;
		}
	}
}
