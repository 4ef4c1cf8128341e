/* Stand-in for the maker's bundles' services: registers the JSMinService, the IJSONConverterManager
 * and the IAclFactory that the client plug-in tracks. */
package com.norbero.stubs;

import com.norbero.client.jsmin.JSMinService;
import com.norbero.json.convert.IJSONConverter;
import com.norbero.json.convert.IJSONConverterManager;
import com.norbero.json.convert.UnsupportedConversionException;
import com.norbero.server.acl.IAcl;
import com.norbero.server.acl.IAclFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        context.registerService(JSMinService.class.getName(), new JSMinService(), null);
        context.registerService(IJSONConverterManager.class.getName(), new ConverterManager(), null);
        context.registerService(IAclFactory.class.getName(), new NameAclFactory(), null);
    }

    public void stop(BundleContext context) {
    }

    /** org.json values pass through; maps become JSONObjects and collections JSONArrays. */
    static class ConverterManager implements IJSONConverterManager, IJSONConverter {

        public Object convert(Object object) throws UnsupportedConversionException, JSONException {
            return getConverter(object.getClass()).convert(object, this);
        }

        public IJSONConverter getConverter(Class<?> clazz) {
            return this;
        }

        public Object convert(Object object, IJSONConverterManager manager) throws UnsupportedConversionException, JSONException {
            if (object == null || object instanceof JSONObject || object instanceof JSONArray || object instanceof String
                    || object instanceof Number || object instanceof Boolean) {
                return object;
            }
            if (object instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                    json.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : manager.convert(entry.getValue()));
                }
                return json;
            }
            if (object instanceof Collection) {
                JSONArray json = new JSONArray();
                for (Object item : (Collection<?>) object) {
                    json.put(item == null ? JSONObject.NULL : manager.convert(item));
                }
                return json;
            }
            throw new UnsupportedConversionException("No JSON conversion for " + object.getClass().getName());
        }
    }

    /** {"id": "alice,bob"} allows the users alice and bob. */
    public static class NameAclFactory implements IAclFactory {
        public IAcl createAcl(JSONObject acl) {
            final Set<String> names = new HashSet<String>(Arrays.asList(acl.optString("id", "").split("\\s*,\\s*")));
            return names::contains;
        }
    }
}
