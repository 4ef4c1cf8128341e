/*
 * Starts and stops the client plug-in: it opens trackers for OSGi services and extension points,
 * and keeps the providers, filters and converter they find in fields that request-handling code
 * reads through the static getDefault instance. Init providers, init filters and client providers
 * reach the shared lists two ways: as OSGi services via dedicated trackers, or as
 * extension-registry contributions wrapped once both a PackageAdmin and an IExtensionRegistry are
 * held. The first HttpService that accepts all three resource aliases also gets the
 * ManagedServiceFactory that holds per-client configuration, so the config accessors depend on it.
 * Script and style accessors delegate to the ClientResourceManager, mixing in icon-server CSS when
 * an icons directory exists. A console command validates loaded scripts with ScriptValidator.
 */
package com.norbero.client.weave;

import com.norbero.client.jsmin.JSMinService;
import com.norbero.client.weave.config.ClientAclInitFilter;
import com.norbero.client.weave.config.JSONPropertyHandler;
import com.norbero.json.convert.IJSONConverter;
import com.norbero.json.convert.IJSONConverterManager;
import com.norbero.json.convert.UnsupportedConversionException;
import com.norbero.server.acl.IAclFactory;
import com.norbero.server.script.init.IClientProvider;
import com.norbero.server.script.init.IInitFilter;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.ProvisioningException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activator for the basic ClientHTML plugin providing static functions for 
 * access to services. 
 *
 */
public class Activator extends Plugin implements ServiceTrackerCustomizer {
    
    /**
     * Shared by the service callbacks and by ScriptValidator, which reports each trailing-comma
     * match here at error level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    /** The plug-in Id */
    static final String PLUGIN_ID = "com.norbero.html.client";

    // extension XML tags and attribute constants
    static final String PI_NAMESPACE = PLUGIN_ID;
    
    /**
     * These three point-name constants are not read anywhere in this class; the extension point
     * ids used below are spelled out in full.
     */
    static final String PT_ACTION = "action";
    static final String PT_LIFECYCLEEVENT = "lifecycleEvent";
    static final String PT_CLIENT = "configuration";
    
    // The shared instance
    private static Activator plugin;
    // bundles context owning plugin
    private static BundleContext bundleContext;

    /// service trackers
    private PackageAdmin packageAdmin;
    /**
     * Set by addingService from the first IExtensionRegistry seen and cleared in removedService;
     * while null, no extension-point trackers exist.
     */
    private IExtensionRegistry registry;

    private ServiceTracker packageAdminTracker; 
    private ServiceTracker registryTracker;    
    /**
     * Created only in addingService once both packageAdmin and registry are held, and closed when
     * either of them goes away.
     */
    private ServiceTracker providerTracker;   
    
    /**
     * Keyed by initializer type; registering a second initializer for the same type replaces the
     * first.
     */
    private Map<String, IScriptInitializer> providers = new HashMap<String, IScriptInitializer>();
    
    /**
     * These three trackers are rebuilt each time the PackageAdmin/registry pair becomes complete,
     * so the instances held here can change over the bundle's life.
     */
    private ExtensionPointTracker clientProviderTracker;
    private ExtensionPointTracker initProviderTracker;
    private ExtensionPointTracker initFilterTracker;
    
    /**
     * These trackers feed the three *List fields below from the OSGi service registry, alongside
     * the extension-point listeners.
     */
    private ServiceTracker clientProviderServiceTracker;
    private ServiceTracker initProviderServiceTracker;
    private ServiceTracker initFilterServiceTracker;
    
    /**
     * Maps each extension configuration element to its wrapper so that removal of an extension can
     * find the exact wrapper object to drop from the list.
     */
    private Map<IConfigurationElement,IClientProvider> clientProviders = new HashMap<IConfigurationElement,IClientProvider>();
    /**
     * Returned as-is by getClientProviders, so callers see later additions and removals.
     */
    private List<IClientProvider> clientProvidersList = new ArrayList<IClientProvider>();
    /**
     * Unlike client providers, init provider wrappers from extensions go straight into
     * initProvidersList and are never registered as services.
     */
    private Map<IConfigurationElement,IInitProvider> initProviders = new HashMap<IConfigurationElement, IInitProvider>();
    private List<IInitProvider> initProvidersList = new ArrayList<IInitProvider>();
    private Map<IConfigurationElement,IInitFilter> initFilters = new HashMap<IConfigurationElement, IInitFilter>();
    private List<IInitFilter> initFiltersList = new ArrayList<IInitFilter>();

    /**
     * Its customizer swaps the manager inside converterManager, so callers holding the wrapper see
     * each change.
     */
    private ServiceTracker converterTracker;
    private ServiceTracker jsminTracker;
    /**
     * The customizer for this tracker registers an ACL init filter for the first IAclFactory only.
     */
    private ServiceTracker aclFactoryTracker;

    /**
     * Created eagerly so getConverterManager never returns null, even before any
     * IJSONConverterManager service appears.
     */
    private ConverterManagerWrapper converterManager = new ConverterManagerWrapper(); 
  
    // manages the client configuration service
    private ClientManagedServiceFactory clientManagedServiceFactory = null;
    // HTMLClients bundle registry
    private ClientBundleRegistry clientRegistry = null;
    
    /**
     * Filled from the Bundle-Version header in start, or "unknown" when the header is absent.
     */
    private String version;
    private String title;
    
    public static final String[] FOLDERS = {"lib", "extensions", "components", "core", "panels", "actions", "plugins"};
    
    private ClientResourceManager clientResourceManager;
    /**
     * Stays null when the workspace has no icons directory; every use below checks for that.
     */
    private IconServer iconServer;
    
    private I18nResourcesManager resourcesManager;

    public static final String STATIC_VERSION = "2-5-0";
    
    /**
     * Constructor
     */
    public Activator() {
        // Sets the static instance that getDefault returns, which stop resets to null.
        plugin = this;
    }
    
    public Collection<IScriptInitializer> getProviders() {
        // Returns the map's live values view, so later registrations and removals show through it.
        return providers.values();
    }
    
    public Collection<IClientProvider> getClientProviders() {
        // Returns the live list rather than a copy; it grows and shrinks as services and
        // extensions come and go.
        return clientProvidersList;
    }
    
    public Collection<IInitProvider> getInitObjectProviders() {
        return initProvidersList;
    }
    
    public Collection<IInitFilter> getInitObjectFilters() {
        return initFiltersList;
    }
    
    public JSMinService getJSMinService() {
       // Returns null while no JSMinService is registered; ScriptValidator checks for that case.
       return (JSMinService)jsminTracker.getService();
    }
    
    public boolean isDebug(String id) {
        // The factory is created only when an HttpService is accepted, so these three config
        // accessors work only after that has happened.
        return clientManagedServiceFactory.isDebug(id);
    }
    
    public JSONObject getConfigElement(String id) {
        return clientManagedServiceFactory.getConfig(id);
    }
    
    public Collection<String> getConfigIds() {
        return clientManagedServiceFactory.getConfigIds();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start( BundleContext context ) throws Exception {
        // The Plugin superclass is started first so its state is in place before anything below
        // uses it.
        super.start(context);
        
        Object versionHeader = context.getBundle().getHeaders().get("Bundle-Version");
        // The header value comes back as an Object, so a missing header becomes "unknown" instead
        // of a null version string.
        version = versionHeader == null ? "unknown" : versionHeader.toString();
        LOG.debug("Starting Weave Client v" + version);
        
        title = "Weave Client";
        
        // load services
        bundleContext = context;
        // the reference and ACL filters walk org.json trees with JXPath
        JSONPropertyHandler.register();
        
        // create the icon server and start it
        File platform = Platform.getLocation().toFile();
        // The icons folder is looked up under the platform workspace location; its CSS rules and
        // crc are later mixed into the style output.
        File icons = new File(platform, "icons");
        if (icons.isDirectory()) {
            iconServer = new IconServer(context, icons);
            iconServer.open();
        }
                
        clientRegistry = new ClientBundleRegistry(context);
        clientRegistry.open();
        
        // The PackageAdmin and registry trackers both use this Activator as customizer, so
        // addingService and removedService below handle both kinds of service.
        packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), this);
        packageAdminTracker.open();
        
        registryTracker = new ServiceTracker(context, IExtensionRegistry.class.getName(), this);
        registryTracker.open();

        // create I18n manager and register the bundled file providers
        resourcesManager = new I18nResourcesManager();
        // register the built in i18n file provider
        context.registerService(IInitProvider.class.getName(), new I18nResourceProvider(resourcesManager), null);
        // and it's namesake filter
        context.registerService(IInitFilter.class.getName(), new I18nClientFilter(this.resourcesManager), null);
        
        // support acl/IInitFilter
        aclFactoryTracker = new ServiceTracker(context, IAclFactory.class.getName(),new ServiceTrackerCustomizer(){
            // Holds the single ACL filter registration and doubles as the flag that a factory has
            // already been taken.
            private ServiceRegistration serviceRegistration;
           
            public Object addingService(final ServiceReference reference){
                //register it only once
                if(serviceRegistration == null){
                    // Only the first IAclFactory gets a filter; later ones make addingService
                    // return null, so the tracker ignores them and removedService never runs for
                    // them.
                    IAclFactory aclFactory = (IAclFactory) context.getService(reference);
                    IInitFilter initFilter = new ClientAclInitFilter(aclFactory);
                    // Registered as an IInitFilter service so that initFilterServiceTracker adds
                    // it to initFiltersList; that tracker opens later, but opening a tracker also
                    // collects services that are already registered.
                    serviceRegistration = context.registerService(IInitFilter.class.getName(), initFilter, null);
                    return aclFactory;
                }
                return null;
            }

            public void modifiedService(ServiceReference reference,Object service){}

            public void removedService(ServiceReference reference,Object service){
                // Only the one accepted factory is tracked, so this check normally holds; clearing
                // the field afterwards lets the next factory that arrives register a filter.
                if(serviceRegistration != null){
                    serviceRegistration.unregister();
                    context.ungetService(reference);
                    serviceRegistration = null;
                }
            }
        });
        aclFactoryTracker.open();
        
        context.registerService(IProviderService.class.getName(), new IProviderService() {

            public void registerProvider(String type, IScriptInitializer provider) throws ProvisioningException {
                LOG.debug("IScriptInitializer  Added: {} {}", type, provider);
                // A put for an existing type silently replaces the previous initializer.
                providers.put(type, provider);
            }

             public void unregister(String type) {
                providers.remove(type);
                LOG.debug("IScriptInitializer  Removed: {}", type);
            }
        }, null);
        
        // track converter managers
        this.converterTracker = new ServiceTracker(context, IJSONConverterManager.class.getName(), new ServiceTrackerCustomizer() {
            
            public Object addingService(final ServiceReference reference) {
                Object service = context.getService(reference);
                // Each newly added manager replaces the current one, so the most recently arrived
                // manager is the one in use.
                converterManager.setManager((IJSONConverterManager)service);
                return service;
            }

            public void modifiedService(final ServiceReference reference, final Object service) {
                // ignore
            }

            public void removedService(final ServiceReference reference, final Object service) {
                // fall back to a manager that is still tracked, or to none
                converterManager.setManager((IJSONConverterManager)converterTracker.getService());
                // With no manager left the wrapper falls back to its NullConverter.
                context.ungetService(reference);
            }});
        converterTracker.open();

        // track the JSMinification service
        this.jsminTracker = new ServiceTracker(context, JSMinService.class.getName(), null);
        jsminTracker.open();

        // track int object provider contributions from the registry
        initProviderServiceTracker = new ServiceTracker(context, IInitProvider.class.getName(), new ServiceTrackerCustomizer() {
            public Object addingService(final ServiceReference reference) {
                // Service-registered providers share initProvidersList with extension-point
                // wrappers, so both sources feed the same collection.
                IInitProvider provider = (IInitProvider)context.getService(reference);
                initProvidersList.add(provider);
                return provider;
            }

            public void modifiedService(final ServiceReference reference, final Object service) {
                // ignore
            }

            public void removedService(final ServiceReference reference, final Object service) {
                // List.remove(Object) drops the first element equal to the service; the list is
                // not a set, so the same object added twice needs two removals.
                initProvidersList.remove(service);
                context.ungetService(reference);
            }});
        // Opening here also picks up the I18nResourceProvider registered earlier in start.
        initProviderServiceTracker.open();

        // track int filter contributions from the registry
        initFilterServiceTracker = new ServiceTracker(context, IInitFilter.class.getName(), new ServiceTrackerCustomizer() {
            public Object addingService(final ServiceReference reference) {
                IInitFilter provider = (IInitFilter)context.getService(reference);
                initFiltersList.add(provider);
                return provider;
            }

            public void modifiedService(final ServiceReference reference, final Object service) {
                // ignore
            }

            public void removedService(final ServiceReference reference, final Object service) {
                initFiltersList.remove(service);
                context.ungetService(reference);
            }});
        // Opening here also collects the I18nClientFilter and any ACL filter registered before
        // this point.
        initFilterServiceTracker.open();
        
        // track int client provider contributions from the registry
        clientProviderServiceTracker = new ServiceTracker(context, IClientProvider.class.getName(), new ServiceTrackerCustomizer() {
            public Object addingService(final ServiceReference reference) {
                // Besides third-party services, this receives the ClientProviderWrapper services
                // that the extension-point listener in addingService registers.
                IClientProvider provider = (IClientProvider)context.getService(reference);
                clientProvidersList.add(provider);
                return provider;
            }

            public void modifiedService(final ServiceReference reference, final Object service) {
                // ignore
            }

            public void removedService(final ServiceReference reference, final Object service) {
                clientProvidersList.remove(service);
                context.ungetService(reference);
            }});
        clientProviderServiceTracker.open();
        
        // create and start our client resource manager
        clientResourceManager = new ClientResourceManager(context);
        // Opened before the HttpService tracker, since the resource manager is what the script and
        // style accessors read.
        clientResourceManager.open();
        
        // track HttpService 
        final ResourceHttpContext resourceHttpContext = new ResourceHttpContext();
        httpServiceTracker = new ServiceTracker(context, HttpService.class.getName(), new ServiceTrackerCustomizer() {
            // Non-null while an HttpService is being served, and used as the flag that rejects any
            // further HttpService.
            ServiceRegistration clientManagerServiceFactoryRegistration;
            
            public Object addingService(final ServiceReference serviceReference) {
                // only one HttpService serves the clients; further ones are not tracked
                if (clientManagerServiceFactoryRegistration != null) {
                    return null;
                }
                HttpService service = (HttpService)context.getService(serviceReference);
                
                // register our resources directories
                int registered = 0;
                try {
                    service.registerResources("/resources", "", resourceHttpContext);   // theme images etc.
                    registered++;
                    service.registerResources("/styles/resources", "", resourceHttpContext); // ext css imgs
                    registered++;
                    service.registerResources("/themes/resources", "", resourceHttpContext); // ext theme css imgs
                    // manage the client configuration
                    Hashtable<String, Object> properties = new Hashtable<String, Object>();
                    // The factory PID lets configurations created under this plug-in id be
                    // delivered to the ManagedServiceFactory.
                    properties.put( Constants.SERVICE_PID, PLUGIN_ID );
                    // The factory is created only after all three aliases succeed, so a failed
                    // HttpService leaves the configuration accessors without a factory.
                    clientManagedServiceFactory = new ClientManagedServiceFactory(service, resourcesManager);
                    clientManagerServiceFactoryRegistration = context.registerService(ManagedServiceFactory.class.getName(), clientManagedServiceFactory, properties);
                } catch (NamespaceException nex) {
                    // Returning null leaves this HttpService untracked, so removedService is never
                    // called for it: the aliases registered before the failure go here.
                    if (registered > 1) service.unregister("/styles/resources");
                    // The third alias is never unregistered here, because reaching the catch means
                    // it was the one that failed or was never tried.
                    if (registered > 0) service.unregister("/resources");
                    context.ungetService(serviceReference);
                    LOG.debug("Unable to register html image directory", nex);
                    return null;
                }
                
                // Returning the service makes the tracker hold it, so removedService will undo the
                // aliases and the factory later.
                return service;
            }

            public void modifiedService(final ServiceReference serviceReference, final Object service) {
                // ignore
            }

            public void removedService(final ServiceReference serviceReference, final Object service) {
                // unregister our configuration service
                clientManagerServiceFactoryRegistration.unregister();
                clientManagedServiceFactory.close();
                ((HttpService)service).unregister("/themes/resources");
                ((HttpService)service).unregister("/styles/resources");
                ((HttpService)service).unregister("/resources");
                context.ungetService(serviceReference);
                // Clearing the flag lets a later-arriving HttpService be accepted again.
                clientManagerServiceFactoryRegistration = null;
            }}  );
        httpServiceTracker.open();
        
        // Exposes the jsvalidate console command from ValidateCommandProvider.
        context.registerService(CommandProvider.class.getName(), new ValidateCommandProvider(), null);
        
        LOG.debug("Started Weave Client");
    }
    /**
     * Assigned in start and closed first in stop.
     */
    private ServiceTracker httpServiceTracker;
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        LOG.debug("Stopping Weave Client");
        // Closing a tracker calls removedService for each tracked service, so this first undoes
        // the aliases and the configuration factory.
        httpServiceTracker.close();
        this.clientResourceManager.close();
        this.clientProviderServiceTracker.close();
        this.initFilterServiceTracker.close();
        this.initProviderServiceTracker.close();
        this.aclFactoryTracker.close();
        this.jsminTracker.close();
        this.converterTracker.close();
        // Closing these two trackers runs this class's removedService, which in turn closes the
        // extension-point trackers and the ProviderTracker.
        this.registryTracker.close();
        this.packageAdminTracker.close();
        this.clientRegistry.close();
        if (iconServer != null) {
            iconServer.close();
            iconServer = null;
        }
        // After this getDefault returns null, so any static access by code still running during
        // shutdown gets no instance.
        plugin = null;
        super.stop(context);
    }

    // static/dynamic script accessors
    public long getDynamicScriptCrc(boolean app) throws IOException {
        // The crc is taken from the same dynamic script object as the script text, with app
        // choosing which variant.
        return clientResourceManager.getDynamicScript().getCrc(app);
    }
    public String getDynamicScript(boolean app, boolean debug) throws IOException {
        return clientResourceManager.getDynamicScript().getScript(app, debug);
    }
    
    // static/dynamic style accessors, including the icon server's rules when present
    public long getStyleCrc(boolean app) throws IOException {
        // The icon server's crc is XORed in so a change to either source changes the result; for
        // example 0x0F ^ 0x03 gives 0x0C.
        long crc = clientResourceManager.getStyleCrc(app);
        if (iconServer != null) {
            // combine with the separate crc from the icon server
            crc ^= iconServer.getCrc();
        }
        return crc;
    }
    
    public String getStyle(boolean app) throws IOException {
        String style = clientResourceManager.getStyle(app);
        if (iconServer != null) {
            // append our rules to the end of it where they will have the same priority 
            // as core rules but will be included last.
            StringBuilder buf = new StringBuilder(style);
            buf.append("/* custom */\r\n");
            for (String rule : iconServer.getCssRules()) {
                buf.append(rule).append("\r\n");
            }
            style = buf.toString();
        }
        return style;
    }
    
    // theme style
    public long getThemeCrc(String name, boolean app) throws IOException {
        return clientResourceManager.getThemeCrc(name, app);
    }
    
    public String getTheme(String name, boolean app) throws IOException {
        return clientResourceManager.getTheme(name, app);
    }

    // core/app script accessors
    public String getCoreScript(boolean app) throws IOException {
        return clientResourceManager.getCoreScript(app);
    }
    public SourceReader getAppScript(String app) throws IOException {
        return clientResourceManager.getAppScript(app);
    }

    // static script accessors
    public long getStaticScriptCrc() {
        // The static sources give one crc, while getScript(false) and getScript(true) return the
        // plain and compressed forms.
        return clientResourceManager.getStaticSources().getCrc();
    }
    
    public String getStaticScript() throws IOException {
        return clientResourceManager.getStaticSources().getScript(false);
    }

    /**
     * Get static script compressed version. 
     * @return the compressed static script.
     * @throws IOException
     */
    public String getStaticScriptCompressed() throws IOException {
        return clientResourceManager.getStaticSources().getScript(true);
    }

    public Collection<String> getStaticSourceNames() {
        return clientResourceManager.getStaticSources().getStaticSourceNames();
    }
    
    /**
     * {@inheritDoc}
     */
    public Object addingService(final ServiceReference reference) {
        // Both trackers route here, so the service is fetched first and then sorted by type.
        Object service = bundleContext.getService(reference);
        // Only the first PackageAdmin and the first registry are kept; later ones are tracked but
        // otherwise ignored.
        if(service instanceof PackageAdmin && this.packageAdmin == null)this.packageAdmin = (PackageAdmin)service;
        if(service instanceof IExtensionRegistry && this.registry == null)this.registry = (IExtensionRegistry)service;
        
        // Both the extension trackers and the provider tracker are built only once a PackageAdmin
        // and an IExtensionRegistry are both held, when the second of them arrives. Either service
        // may arrive first, since both trackers share this customizer.
        if(this.packageAdmin != null && this.registry != null && (service == this.packageAdmin || service == this.registry)){
            // we have now got both of the services we need, create a tracker
            // to observe an IScriptInitializer extensions and track registered services
            providerTracker = new ProviderTracker(bundleContext, packageAdmin, registry);
            // Because the check requires the arriving service to be one of the held pair, a later
            // duplicate PackageAdmin or registry does not rebuild the trackers, while a
            // replacement after removal does.
            providerTracker.open();
            
            // Client providers from extensions are registered as OSGi services, so they reach
            // clientProvidersList through clientProviderServiceTracker rather than directly.
            clientProviderTracker = new ExtensionPointTracker(registry, "com.norbero.server.script.init.client", new ExtensionPointTracker.Listener() {
                // Kept per listener instance so each wrapper's registration can be found again on
                // removal.
                private Map<IClientProvider, ServiceRegistration> registrations = new HashMap<IClientProvider, ServiceRegistration>();
                public void added(IExtension extension) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        IClientProvider wrapper = new ClientProviderWrapper(element);
                        // register the provider as a service; the client provider service
                        // tracker adds it to the list
                        ServiceRegistration reg = bundleContext.registerService(IClientProvider.class.getName(),  wrapper, null);
                        // Two maps hold the same wrapper: one keyed by wrapper for its
                        // registration, one keyed by element for lookup in removed.
                        registrations.put(wrapper, reg);
                        clientProviders.put(element, wrapper);
                    }
                }
                public void removed(IExtension extension) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        // A missing wrapper means the element was never added through this
                        // listener, so it is skipped.
                        IClientProvider wrapper = clientProviders.remove(element);
                        if (wrapper != null) {
                            clientProvidersList.remove(wrapper);
                            ServiceRegistration reg = registrations.remove(wrapper);
                            // Unregistering makes clientProviderServiceTracker remove the wrapper
                            // again and unget it; that second list removal finds nothing and has
                            // no effect.
                            reg.unregister();
                        }
                    }
                }});
            clientProviderTracker.open();
            
            // Init provider wrappers are added straight to the list, with the map used only to
            // find them on removal.
            initProviderTracker = new ExtensionPointTracker(registry, "com.norbero.server.script.init.provider", new ExtensionPointTracker.Listener() {
                public void added(IExtension extension) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        IInitProvider wrapper = new InitObjectWrapper(element);
                        initProviders.put(element, wrapper);
                        initProvidersList.add(wrapper);
                    }
                }
                public void removed(IExtension extension) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        IInitProvider wrapper = initProviders.remove(element);
                        if (wrapper != null) initProvidersList.remove(wrapper);
                    }
                }});
            initProviderTracker.open();
            
            // Built the same way as the init provider tracker, but for filters.
            initFilterTracker = new ExtensionPointTracker(registry, "com.norbero.server.script.init.filter", new ExtensionPointTracker.Listener() {
                public void added(IExtension extension) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        IInitFilter wrapper = new InitFilterWrapper(element);
                        initFilters.put(element, wrapper);
                        initFiltersList.add(wrapper);
                    }
                }
                public void removed(IExtension extension) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        IInitFilter wrapper = initFilters.remove(element);
                        if (wrapper != null) initFiltersList.remove(wrapper);
                    }
                }});
            initFilterTracker.open();
        }
        
        // The service is returned in every case so both trackers keep tracking it and later call
        // removedService.
        return service;
    }

    @Override
    public void modifiedService(ServiceReference ref, Object service) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public void removedService(ServiceReference reference, Object service) {
        // Losing either of the pair closes all four dependent trackers; they are rebuilt in
        // addingService when a replacement arrives.
        if(service == this.packageAdmin || service == this.registry){
            if(service == this.packageAdmin)this.packageAdmin = null;
            if(service == this.registry)this.registry = null;
            this.initFilterTracker.close();
            this.initProviderTracker.close();
            this.providerTracker.close();
            this.clientProviderTracker.close();
        }
        // Balances the getService call made in addingService for every tracked service, whatever
        // its type.
        bundleContext.ungetService(reference);        
    }

    /**
     * Get the default instance of the plugin.
     * @return the default instance
     */
    public static Activator getDefault() {
        // Null before the constructor runs and after stop.
        return plugin;
    }
    
    public String getVersion() {
        return this.version;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    /**
     * Get the bundle context for this plug-in
     * @return the context
     */
    public BundleContext getBundleContext() {
        return bundleContext;
    }
    
    /**
     * Get the package admin
     * @return
     */
    public PackageAdmin getPackageAdmin() {
        return this.packageAdmin;
    }
    

    /**
     * Get the JSON Converter Manager
     * @return the manager
     */
    public IJSONConverterManager getConverterManager() {
        // Returns the wrapper, never null, even before any real manager has been tracked.
        return this.converterManager;
    }
    
    public IAclFactory getAclFactory(){
        // Returns null while no IAclFactory is registered.
        return (IAclFactory)aclFactoryTracker.getService();
    }
    
    public ClientBundleRegistry getClientRegistry() {
        return this.clientRegistry;
    }

	/**
	 * To keep things simple, provider a converter manager that is always
	 * available (before a proper manager becomes available, the manager
	 * in use is just a simple placeholder).
	 * 
	 */
    private class ConverterManagerWrapper implements IJSONConverterManager {
        
        /**
         * Used for every class while no real manager is set.
         */
        private final IJSONConverter defaultConverter = new NullConverter();
        private IJSONConverterManager manager = null;

        public void setManager(IJSONConverterManager manager) {
            this.manager = manager;
        }
        
        @Override
        public Object convert(Object object)
                throws UnsupportedConversionException, JSONException {
            // Conversion goes by the object's runtime class, and this wrapper is passed as the
            // manager, so nested conversions also go through the wrapper.
            return this.getConverter(object.getClass()).convert(object, this);
        }
        
        public IJSONConverter getConverter(Class<?> clazz) {
            if (this.manager != null) {
                // Returns whatever the current manager gives for the class, without falling back
                // to defaultConverter.
                return this.manager.getConverter(clazz); 
            } else {
                return defaultConverter;
            }
            
        }
    }
    
    private static class NullConverter implements IJSONConverter {
        public Object convert(Object object, IJSONConverterManager manager)
                throws UnsupportedConversionException, JSONException {
            
            // The Exception is returned as the converted value rather than thrown, so the caller
            // receives an object naming the unconverted type.
            return new Exception("No converter manager is available to handle a response of type " + object.getClass().getName());
        }
    }
    
    /**
     * The console finds the command through the underscore-prefixed method name, so _jsvalidate is
     * invoked as jsvalidate.
     */
    public final class ValidateCommandProvider implements CommandProvider {

        public String getHelp() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("--- IE JavaScript Validator ---\r\n");
            buffer.append("\tjsvalidate - Run an IE specific validator over the loaded scripts\r\n");
            return buffer.toString();
        }
        
        public void _jsvalidate(CommandInterpreter ci) throws Exception {
            
            List<String> results = new ArrayList<String>();
            ScriptValidator validator = new ScriptValidator();
            
            // nextArgument returns null when no argument is given, so "static".equals fails and
            // the non-static scripts are validated.
            String arg1 = ci.nextArgument();
            if ("static".equals(arg1)) {
                ci.println("Validating static scripts (will probably produce false positives)");
                Activator.this.clientResourceManager.validate(validator, results, true);
            } else {
                Activator.this.clientResourceManager.validate(validator, results, false);
            }
            // Each failure adds several lines to results, so any non-empty list means at least one
            // problem was found.
            if (results.size() > 0) {
                ci.println("Validation results");
                for (String result : results) {
                    ci.println(result);
                }
                ci.println("Finished validating scripts");
            } else {
                ci.println("Finished validating scripts, no errors found");
            }
        }
        
    }
    
    public static class ScriptValidator {
        
        // Look for a comma followed by optional whitespace and a closing bracket, parenthesis or brace
        private static final Pattern pattern = Pattern.compile("(.*)\\,(\\s*[\\]\\)\\}].*)", Pattern.DOTALL | Pattern.MULTILINE);
        
        /**
         * Results are appended to the caller's list, which is also returned, so several scripts
         * can share one list.
         */
        public List<String> validateScript(SourceReader ss, List<String> results) {
            String content = ss.getContent();
            // Relies on the static instance, so this works only while the Activator is started.
            JSMinService jsMinService = getDefault().getJSMinService();
            // Without a JSMinService only the trailing-comma check runs.
            if (jsMinService != null) {
                try {
                    jsMinService.minify(content);
                } catch (Exception ex) {
                    results.add("Script fails minification: " + ss.getUrl());
                    results.add(ex.getMessage());
                }
            }
            // The leading group is greedy with DOTALL, so each match finds the last comma before a
            // closer; in "[1,2,]" group 1 is "[1,2" and group 2 is "]".
            Matcher m = pattern.matcher(content);
            while (m.find()) {
                LOG.error("IE JS Validation Failure in {}", ss.getUrl());

                String left = m.group(1);
                String right = m.group(2);
                
                // Long context is trimmed to the 50 characters nearest the comma, with "..."
                // marking the cut.
                if (left.length() > 50) left = "..." + left.substring(left.length() - 50);
                if (right.length() > 50) right = right.substring(0, 50) + "...";
                results.add("Failure in " + ss.getUrl());
                results.add("==============================");
                results.add(left + "," + right);
                results.add("==============================");
                
                // drop the offending comma and scan again
                content = m.group(1) + m.group(2);
                // A fresh matcher scans the shortened text from the start, so every matching comma
                // is reported once until none remains, last one first.
                m = pattern.matcher(content);
            }
            return results;
        }
    }
    
}
