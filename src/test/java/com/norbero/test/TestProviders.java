/*
 * Holds the contributions of the test bundle test.providers: a script initializer, a client
 * provider, an init provider and an init filter. It also holds Starter, which registers a script
 * provider and an init provider as services when the bundle starts. Each marks what it adds with
 * its origin (fromExtension, fromService, "from"), which tells the two routes apart in the output.
 */
package com.norbero.test;

import com.norbero.client.weave.IProviderService;
import com.norbero.client.weave.IScriptInitializer;
import com.norbero.server.script.init.IClientProvider;
import com.norbero.server.script.init.IInitFilter;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;

import java.util.Collections;

import org.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** What the test bundle test.providers contributes, through its plugin.xml and as services. */
public class TestProviders {

    public static class Initializer implements IScriptInitializer {
        public String provideScript() {
            return "Weave.fromExtension = true;";
        }
    }

    public static class ClientProvider implements IClientProvider {
        private int askedForNone;

        public Object getConfig(String alias) {
            // Counts calls for the alias "none" on this instance and reports the count in the ext
            // config; any other alias gives null.
            askedForNone += "none".equals(alias) ? 1 : 0;
            return "ext".equals(alias) ? new JSONObject().put("id", "ext").put("from", "provider").put("askedForNone", askedForNone) : null;
        }
    }

    public static class InitProvider implements IInitProvider {
        public void populate(IProviderContext context) {
            context.add("test.extension", Collections.singletonMap("from", "extension"));
        }
    }

    public static class InitFilter implements IInitFilter {
        public Object filter(String id, Object object) {
            // Only ids starting with client.config. are changed, in place, and their object is
            // cast to JSONObject.
            return id.startsWith("client.config.") ? ((JSONObject) object).put("filtered", true) : object;
        }
    }

    public static class Starter implements BundleActivator {
        public void start(BundleContext context) throws Exception {
            // Fetches IProviderService from the service registry and registers the script provider
            // under test.service.
            IProviderService providers = context.getService(context.getServiceReference(IProviderService.class));
            providers.registerProvider("test.service", () -> "Weave.fromService = true;");
            // Registered with no properties; the OSGi framework unregisters a bundle's services
            // when it stops, so stop has nothing to do.
            context.registerService(IInitProvider.class, c -> c.add("test.service", Collections.singletonMap("from", "service")), null);
        }

        public void stop(BundleContext context) {
        }
    }
}
