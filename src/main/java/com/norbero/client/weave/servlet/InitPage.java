/*
 * Serves a JavaScript array of named init objects for one client alias. getInitObjects takes the
 * first non-null config from the client providers, converts it to JSON and passes it through every
 * init filter under the name "client.config.<alias>". It then lets each init provider add more
 * objects through a FilteredProviderContext, which converts and filters them into the same map.
 * service sorts the names, writes each entry as {name: "...", value: ...} with no-cache headers,
 * and turns any Throwable into a 500; teardownUser runs in finally after setupUser.
 */
package com.norbero.client.weave.servlet;

import com.norbero.client.weave.Activator;
import com.norbero.json.convert.IJSONConverterManager;
import com.norbero.json.convert.UnsupportedConversionException;
import com.norbero.server.script.init.IClientProvider;
import com.norbero.server.script.init.IInitFilter;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;
import com.norbero.server.script.init.ProvisioningException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page that provides a set of initialisation objects to a client
 *
 */
public class InitPage extends BaseHttpServlet
{
    /** Default serial uid */
    private static final long serialVersionUID = -719107312184661151L;
    
    private static final Logger LOG = LoggerFactory.getLogger(InitPage.class);
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The returned user is not used here; the call is paired with teardownUser in the finally
        // block.
        setupUser(request, response);
        try {
            long start = System.currentTimeMillis();
            String contextPath = getContextPath(request);
            String alias = getAlias(request);
            
            LOG.debug("Loading init objects page for application: {}", alias);

            // Create binding for init page
            Map<String, Object> binding = new HashMap<String, Object>();
            binding.put("weaveVersion", Activator.getDefault().getVersion());
            binding.put("contextPath", contextPath);
            binding.put("request", request);
            binding.put("response", response);
            binding.put("alias", alias);
            
            // Generate init objects
            Map<String, Object> initObjects = getInitObjects(alias);
            
            // A null map means no provider had a config or conversion failed; then nothing is
            // written by this method and only an error is logged.
            if (initObjects != null) {
                // Order objects
                List<String> keys = new ArrayList<String>(initObjects.keySet());
                // Sorting the names makes the output order independent of HashMap iteration.
                Collections.sort(keys);
                
                // Create JSON page
                boolean first = true;
                StringBuilder buf = new StringBuilder("[");
                for ( String key : keys ) {
                    Object value = initObjects.get(key);
                    
                    if (first) {
                        first = false;
                    } else {
                        buf.append(",\r\n");
                    }
                    // Values are appended through toString, so JSONObject and JSONArray entries
                    // appear as JSON text, while String values stored by add are written as they
                    // are. Two keys "a" and "b" give [{name: "a", value: ...},\r\n{name: "b",
                    // value: ...}].
                    buf.append("{name: \"").append(key).append("\", value: ").append(value).append('}');
                }
                
                buf.append(']');
                String page = buf.toString();
                
                setCacheExpireDate(response, 0);
                writeOutput(request, response, page, MIMETYPE_JAVASCRIPT_WITH_ENCODING);
            } else {
                LOG.error("No init objects loaded");
            }

            LOG.debug("Time taken to write init objects: {}ms", (System.currentTimeMillis() - start));
        } catch (Throwable th) {
            LOG.error("Unable to create init objects", th);
            // Any failure, including runtime errors from providers, ends in a 500 status after
            // being logged.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            teardownUser(request, response);
        }
    }
    
    /**
     * Override default write output method to ensure that client data is not cached
     */
    @Override
    void writeOutput(final HttpServletRequest request, final HttpServletResponse response, final String page, final String contentType) throws IOException
    {
        // These three headers are added before the base writeOutput runs, so every response from
        // this servlet carries them.
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Pragma", "no-cache");
        response.addIntHeader("Expires", -1);
        
        super.writeOutput(request, response, page, contentType);
    }
    
    /**
     * Generate a map of init objects, starting with the filtered json client config
     */
    private Map<String, Object> getInitObjects(final String alias)
    {
        // Get the JSON converter - generates javascript objects from java objects in the server
        IJSONConverterManager manager = Activator.getDefault().getConverterManager();
        
        // Prepare a map for the client.config object
        Map<String, Object> initObjects = new HashMap<String, Object>();
        
        // Get the client config
        Object clientConfig = null;
        
        // Get the client config from the provider
        Collection<IClientProvider> clientProviders = Activator.getDefault().getClientProviders();
        // Providers are tried in collection order and the first non-null config wins; a
        // ProvisioningException is logged and the next provider is tried.
        for ( IClientProvider clientProvider : clientProviders ) {
            try {
                clientConfig = clientProvider.getConfig(alias);
                if (clientConfig == null ) {
                    continue;
                }
                break; // Found
            } catch (ProvisioningException pex) {
                LOG.error("Could not provision script page", pex);
            }
        }
         
         
        if (clientConfig == null) {
            LOG.error("Could not locate client configuration for {}", alias);
            return null;
        }
        
        try {
            // The converted JSON form replaces the Java config object; either conversion failure
            // makes the whole method return null.
            clientConfig = manager.convert(clientConfig);
        } catch (UnsupportedConversionException e) {
            LOG.error("Could not convert client configuration to json", e);
            return null;
        } catch (JSONException e) {
            LOG.error("Could not convert client configuration to json", e);
            return null;
        }
        
        // Filter any client configs
        Collection<IInitFilter> initObjectFilters = Activator.getDefault().getInitObjectFilters();
        String name = "client.config." + alias;
        // Filters are chained, each getting the previous result. A null result is logged and
        // ignored, so the config can never be removed; a throwing filter is logged and the
        // previous value is kept.
        for ( IInitFilter initObjectFilter : initObjectFilters ) {
            LOG.debug("Processing init filter {}", initObjectFilter);
            try {
                Object newClientConfig = initObjectFilter.filter(name, clientConfig);
                if (newClientConfig == null ) {
                    LOG.error("Attempt to remove client config by filter {}", initObjectFilter);
                    continue;
                }
                clientConfig = newClientConfig;
            } catch (ProvisioningException pex) {
                LOG.error("Could not provision script page", pex);
            } catch (Throwable th) {
                LOG.error("Init filter failed for "+initObjectFilter, th);
            }
        }
        
        // Add the client config to the init object map
        initObjects.put(name, clientConfig);

        // Create the filtered init object context
        IProviderContext initObjectContext = new FilteredProviderContext(manager, clientConfig, initObjects);
        
        // Get the init object providers and allow them to populate the context
        Collection<IInitProvider> initObjectProviders = Activator.getDefault().getInitObjectProviders();
        // Every provider gets the same context; a ProvisioningException is logged and the rest
        // still run, while other exceptions reach service and produce a 500.
        for ( IInitProvider initObjectProvider : initObjectProviders ) {
            try {
                initObjectProvider.populate(initObjectContext);
            } catch (ProvisioningException pex) {
                LOG.error("Could not provision script page", pex);
            }
        }
        
        // The returned map always holds at least the client config entry, so the written array is
        // never empty.
        return initObjects;
    }
    
    /**
     * Filtered context - passes added objects through the init filters
     * before they are sent to the client
     *
     */
    private static class FilteredProviderContext implements IProviderContext
    {
        /**
         * The context holds the config as filtered when it was built, and writes into the same map
         * that getInitObjects returns.
         */
        private final IJSONConverterManager manager;
        private final Object clientConfig;
        private final Map<String, Object> initObjects;
        
        private FilteredProviderContext(final IJSONConverterManager manager, final Object clientConfig, final Map<String, Object> initObjects)
        {
            this.manager = manager;
            this.clientConfig = clientConfig;
            this.initObjects = initObjects;
        }
        
        /* (non-Javadoc)
         * @see com.norbero.server.script.init.IProviderContext#getClientConfig()
         */
        public Object getClientConfig()
        {
            // Returns the converted and filtered client config, not the raw provider object.
            return this.clientConfig;
        }

        /* (non-Javadoc)
         * @see com.norbero.server.script.init.IProviderContext#add(java.lang.String, java.lang.Object)
         */
        @Override
        public void add(final String name, final Object value)
        {
            try {
                // Strings skip conversion and filtering and go straight into the map, replacing
                // any entry of the same name, the client config entry included.
                if (value instanceof String) {
                    this.initObjects.put(name, value);
                } else {
                    // Any other value is converted first; a conversion failure is logged with the
                    // value's class and the object is not added.
                    Object initObject = this.manager.convert(value);
                    
                    addObject(this.initObjects, name, value, initObject);
                }
            } catch (UnsupportedConversionException ucex) {
                LOG.warn("Couldn't convert JSON object for {}", value.getClass(), ucex);
            } catch (JSONException jex) {
                LOG.warn("Couldn't convert JSON object for {}", value.getClass(), jex);
            }
            
        }
        
        private void addObject(final Map<String, Object> initObjects, final String name, final Object value, Object initObject)
        {
            // Only JSONObject or JSONArray results go through the filters; any other converted
            // type is logged as unsupported and left out.
            if (initObject instanceof JSONObject || initObject instanceof JSONArray) {
                Collection<IInitFilter> initObjectFilters = Activator.getDefault().getInitObjectFilters();
                for ( IInitFilter initObjectFilter : initObjectFilters ) {
                    try {
                        // Each filter receives the previous filter's output; a null result stops
                        // the chain and drops the object, while a ProvisioningException leaves the
                        // current value for the next filter.
                        initObject = initObjectFilter.filter(name, initObject);
                        if (initObject == null ) {
                            LOG.debug("Init object removed by filter {}", initObjectFilter);
                            break;
                        }
                    } catch (ProvisioningException pex) {
                        LOG.error("Could not provision script page", pex);
                    }
                }
                
                if (initObject != null) {
                    if (initObject instanceof JSONObject) {
                        LOG.debug("JSONObject initObject: {}", initObject.toString() );
                    } else {
                        LOG.debug("JSONArray initObject: {}", initObject.toString() );
                    }
                    // Add the object
                    initObjects.put(name, initObject);
                }
            } else {
                LOG.warn("Conversion of {} to {} not supported on client", value.getClass().getName(), initObject.getClass().getName());
            }
        }
    }
}
