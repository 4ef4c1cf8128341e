/*
 * Keeps parsed resource collections keyed by a pid and merges them on request. Entries with no
 * locale go in first, then each locale from general to specific, and each later layer overwrites
 * earlier keys.
 */
package com.norbero.client.weave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.json.JSONException;
import org.json.JSONObject;

class I18nResourcesManager {

	private Map<String, I18nResourcesCollection> resources;
	
	public I18nResourcesManager() {
		resources = new HashMap<String, I18nResourcesCollection>();
	}
	
	public void add (String pid, JSONObject config) throws JSONException {
		I18nResourcesCollection resources = new I18nResourcesCollection(config);
		// A second add with the same pid replaces the earlier collection.
		this.resources.put(pid, resources);
	}
	
	public void remove (String pid) {
		resources.remove(pid);
	}
	
	public Map<String,String> getResources (Locale locale) {
		
		Map<String,String> resources = new HashMap<String, String>();
		
		getResources (resources, null);
		
		// For fr_FR the lookup list is [fr_FR, fr]. Reversed it becomes [fr, fr_FR], so fr_FR
		// values overwrite fr ones.
		List<Locale> locales = LocaleUtils.localeLookupList(locale);
		
		List<Locale> sortedLocales = new ArrayList<Locale>(locales);
		Collections.reverse(sortedLocales);
		
		for (Locale l : sortedLocales) {
			getResources (resources, l);
		}
		
		return resources;
	}
	
	private void getResources(Map<String, String> resources, Locale locale) {
		// Within one locale, collections are visited in HashMap order, so which collection wins a
		// duplicate key is not fixed.
		for (I18nResourcesCollection rc : this.resources.values()) {
			Map<String,String> r = rc.getResources(locale);
			if (r != null) {
				resources.putAll(r);
			}
		}
	}
}
