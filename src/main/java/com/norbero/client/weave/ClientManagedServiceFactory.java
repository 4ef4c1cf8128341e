package com.norbero.client.weave;

import com.norbero.client.weave.servlet.HtmlPage;
import com.norbero.server.security.SecureHttpContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.servlet.ServletException;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathContextFactory;
import org.apache.commons.jxpath.Pointer;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Managed service factory that listens for changes in Service properties,
 * and triggers changes to the client "pages" as appropriate.
 * 
 * This factory accepts JSON as it's main configuration object. Each config instance contains
 * the JSON to be served to the config instance: 
 * <pre>{
 * 	"id": "weave",			// Path: /weave(.htm/.html) -> /weave.html
 *  ...arbitrary config
 * }</pre>
 * 
 * There are two magic properties:
 *   "id" is mandatory and indicates the page that the configuration comes under
 *   "debug" is optional, and indicates if the debug version of the page is requested
 *   
 * Referencing can occur for config snippets, indicated in the config as an object
 * with a "ref" attribute, where the element name refers to the type of the referenced
 * config and the "ref" value to its id.
 */
public class ClientManagedServiceFactory implements ManagedServiceFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ClientManagedServiceFactory.class);
	private final HttpService httpService;
	private final Map<String, String> configElements;
	private final Map<String, String> pidToId;
	private final Map<String, Boolean> isDebug;
	private final Map<String, Reference> pidToReference;
	private final ReferenceFilter filter;
	private final I18nResourcesManager resourcesManager;
	
	public ClientManagedServiceFactory(HttpService httpService, I18nResourcesManager resourcesManager) {		
		this.httpService = httpService;
		this.resourcesManager = resourcesManager;
		this.configElements = new HashMap<String, String>();
		this.pidToId = new HashMap<String, String>();
		this.isDebug = Collections.synchronizedMap(new HashMap<String, Boolean>());
		this.pidToReference = new HashMap<String, Reference>();
		this.filter = new ReferenceFilter();
	}

	/**
	 * Iterates over copies of the key sets because deleted() removes entries from these maps.
	 * Resources pids are not in either map, so they are not removed here.
	 */
	public void close() {
		Set<String> pids = new HashSet<String>(pidToId.keySet());
		for (String pid : pids) {
			deleted(pid);
		}
		pids = new HashSet<String>(pidToReference.keySet());
		for (String pid : pids) {
			deleted(pid);
		}
	}

	@Override
	public String getName() {
		return "Client Configuration Manager";
	}

	@Override
	public void deleted(String pid) {
		// A pid is tried first as a page config, then as a reference snippet. Any other pid is
		// passed to the resources manager.
		String id = pidToId.remove(pid);
		if (id != null) {
			synchronized(configElements) {
				configElements.remove(id);
			}
			isDebug.remove(id);
			// Both the .html and .htm aliases registered in updated() are removed.
			httpService.unregister("/" + id + ".html");
			httpService.unregister("/" + id + ".htm");
			LOG.debug("un-registered http handler for {}", id);
		} else {
			Reference reference = pidToReference.remove(pid);
			if (reference != null) {
				filter.remove(reference);
			} else {
				resourcesManager.remove(pid);
			}
		}	
	}

	@Override
	public void updated(String pid, Dictionary properties)
			throws ConfigurationException {
		// Properties without a String "json" entry are ignored without error.
		Object jsonText = properties.get("json");
		if (jsonText instanceof String) {
			try {
				Object typeValue = properties.get("type");
				JSONObject json = new JSONObject((String)jsonText);
				String id = json.optString("id", null);
				if ("config".equals(typeValue)) {
					if (id == null) {
						throw new ConfigurationException("json", "Client config item missing id");
					}
					// Servlets are registered only the first time a pid is seen with an id. Later
					// updates just replace the stored text and the debug flag; an update that
					// gives the pid another id first removes the old id's pages and config.
					String oldId = pidToId.get(pid);
					if (oldId != null && !oldId.equals(id)) {
						deleted(pid);
					}
					boolean exists = pidToId.get(pid)!=null;
					pidToId.put(pid, id);
					synchronized(configElements) {
						// The raw text is stored, not the parsed object. getConfig() parses a
						// fresh copy each time, so the in-place reference merge never changes this
						// stored text.
						configElements.put(id, (String)jsonText);
					}
					isDebug.put(id, json.optBoolean("debug", false));
					if (!exists) {
						try {
							SecureHttpContext context = new SecureHttpContext();
							httpService.registerServlet("/" + id + ".htm", new HtmlPage(), null, context);
							httpService.registerServlet("/" + id + ".html", new HtmlPage(), null, context);
							LOG.debug("Registered http handler for {}", id);
						} catch (ServletException sex) {
							LOG.error("Unable to register client html page for {}", id, sex);
						} catch (NamespaceException nex) {
							LOG.error("Unable to register client html page for {}", id, nex);
						}
					}
				} else if ("resources".equals(typeValue)) {
					resourcesManager.add(pid, json);
				} else if (typeValue instanceof String && id!=null) {
					Reference reference = Reference.create((String)typeValue, id);
					// Removed so the snippet's own id is not merged into objects that reference
					// it.
					json.remove("id");
					filter.add(reference, json);
					Reference oldReference = pidToReference.put(pid, reference);
					// A pid updated to another type or id no longer supplies its old snippet.
					if (oldReference != null && !oldReference.equals(reference)) {
						filter.remove(oldReference);
					}
				}
			} catch (JSONException jex) {
				throw new ConfigurationException("json", "Unable to parse configuration information", jex);
			}
		}
	}
	
	public boolean isDebug(String id) {
		Boolean debug = isDebug.get(id);
		return (debug==null) ? false : debug.booleanValue();
	}

	public Collection<String> getConfigIds() {
		synchronized(configElements) {
			return Collections.unmodifiableCollection(new ArrayList<String>(configElements.keySet()));
		}
	}

	/**
	 * Returns a new object with references resolved. Returns null for an unknown id, text that
	 * cannot be parsed, or a circular reference.
	 */
	public JSONObject getConfig(String id) {
		String config = null;
		synchronized(configElements) {
			config = configElements.get(id);
		}
		if (config != null) {
			try {
				JSONObject json = new JSONObject(config);
				filter.filter(json);
				return json;
			} catch (CircularReferenceException e) {
				LOG.error("Client configuration {} contains a circular reference", id);
			} catch (JSONException e) {
				LOG.error("Client configuration {} could not be parsed", id);
			}
		}
		return null;
	}
	
	
	private static final class ReferenceFilter {
		private final JXPathContextFactory ctxFactory;
		private final Map<Reference, JSONObject> snippets;
		
		public ReferenceFilter() {
			this.ctxFactory = JXPathContextFactory.newInstance();
			// Written by configuration updates while page requests read it.
			this.snippets = Collections.synchronizedMap(new HashMap<Reference, JSONObject>());
		}
		
		public void add(Reference reference, JSONObject json) {
			snippets.put(reference, json);
		}
		
		public JSONObject remove(Reference reference) {
			return snippets.remove(reference);
		}
		
		public void filter(JSONObject json) throws JSONException, CircularReferenceException {
			final Stack<Reference> check = new Stack<Reference>();
			filter(json, check);
		}
		
		/**
		 * objects are examined recursively for "ref" attributes. These attributes
		 * are a reference to a particular configuration, which if found is merged
		 * into the object, the object's own entries taking precedence.
		 * 
		 * If a snippet is found that only contains a content entry, and the object has
		 * no entries other than content, the object keeps its own content, or takes the
		 * snippet's content if it has none.
		 */
		@SuppressWarnings("unchecked")
		private void filter(JSONObject json, final Stack<Reference> check) throws JSONException, CircularReferenceException {
			if (json == null) return;
			JSONObject original = null;
			boolean logChange = false;
			JXPathContext ctx = ctxFactory.newContext(null, json);
			// Matches every descendant element carrying a "ref" attribute. The element's name
			// gives the snippet type, and the ref value gives its id.
			Iterator<Pointer> iter = ctx.iteratePointers("descendant::*[attribute::ref]");
			while (iter.hasNext()) {
				Pointer ptr = iter.next();
				JXPathContext rctx = ctx.getRelativeContext(ptr);
				Object typeValue = rctx.getValue("name()");
				Object idValue = rctx.getValue("@ref");
				if (typeValue != null && idValue != null) {
					String type = typeValue.toString();
					String id = idValue.toString();
					Reference reference = Reference.create(type, id);
					JSONObject snippet = snippets.get(reference);
					if (snippet != null) {
						if (original == null) {
							// Copied before the first change so the debug log can show the before
							// and after states.
							original = new JSONObject(json.toString());
						}
						logChange = true;
						JSONObject existing = ((JSONObject)rctx.getContextBean());
						existing.remove("ref");
						// Content-only case. With snippet {"content":"x"}, an empty object gets
						// "x" and {"content":"y"} keeps "y". There is no recursion here, so no
						// cycle check is needed.
						if (snippet.length() == 1 && snippet.has("content") && 
								(existing.length() == 0 || (existing.length() == 1 && existing.has("content")))) {
							Object content;
							if (existing.length() == 0) {
								content = snippet.get("content");
							} else {
								content = existing.get("content");
							}
							existing.put("content", content);
						} else {
							// The stack holds the references being expanded on the current path.
							// Seeing one again means a cycle. Reusing a snippet in sibling
							// branches is allowed because it is popped after use.
							if (check.contains(reference)) {
								throw new CircularReferenceException();
							}
							// Works on a copy, so merging and nested resolution never alter the
							// stored snippet.
							JSONObject content = new JSONObject(snippet.toString());
							if (existing.length() > 0) {
								// The object's own entries override the snippet's before
								// recursing, so references inside those overrides are resolved as
								// well.
								extend(content, existing);
							}
							check.push(reference);
							filter(content, check);
							check.pop();
							// Writes the merged result back into the matched object in place.
							for (Iterator<String> contentKeys=content.keys(); contentKeys.hasNext(); ) {
								String key = contentKeys.next();
								Object value = content.get(key);
								existing.put(key, value);
							}
						}
					}
				} else {
					LOG.error("Invalid JSON, no name or ref: {}", rctx.getContextBean());
					// Stops resolving this object. Merges already made stay in place, and nothing
					// is logged for them.
					return;
				}
			}
			if (logChange) {
				LOG.debug("From : {}", original);
				LOG.debug("To   : {}", json);
			}
		}
		
		/**
		 * Copies each entry of existing over the same key in snippet, so existing wins. Entries
		 * with null values are skipped.
		 */
		private void extend(JSONObject snippet, JSONObject existing) throws JSONException {
			existing = new JSONObject(existing.toString());
			for (Iterator<String> existingKeys=existing.keys(); existingKeys.hasNext(); ) {
				String key = existingKeys.next();
				Object value = existing.opt(key);
				if (value != null) {
					snippet.putOpt(key, value);
				}
			}
		}
		
		
	}
	
	private static final class CircularReferenceException extends Exception {
		private static final long serialVersionUID = -8472245960678185810L;
	}
	
	
	/**
	 * Map key that compares on both type and id. create() rejects nulls, so hashCode and equals
	 * need no null checks.
	 */
	private static final class Reference {
		private final String type;
		private final String id;
		public static Reference create(String type, String id) {
			if (type == null || id == null) {
				throw new NullPointerException();
			}
			return new Reference(type, id);
		}
		private Reference(String type, String id) {
			this.type = type;
			this.id = id;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ id.hashCode();
			result = prime * result
					+ type.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj == this) return true;
			if (!(obj instanceof Reference)) return false;
			Reference other = (Reference)obj;
			if (id.equals(other.id) && type.equals(other.type)) {
				return true;
			}
			return false;
		}
	}
	
}
