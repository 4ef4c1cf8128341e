package com.norbero.client.weave.servlet;

import com.norbero.client.weave.Activator;
import com.norbero.server.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start page listing the clients available to the user,
 * generated using groovy templates defined in the /templates sub-directory.
 * 
 * If only one client is available the request is forwarded to it.
 * 
 *
 */
public class StartPage extends BaseHttpServlet
{
    /**
     * A client entry in the list, ordered by order then title
     *
     */
    class Client implements Comparable<Client>
    {
        /**
         * Values are fixed when the entry is built from the config and user.
         */
        private final boolean secure;
        private final String alias;
        private final String title;
        private final String description;
        private final int order;
        
        public Client(final String alias, final JSONObject config, final User user)
        {
            this.alias = alias;
            
            this.secure = !hasAccess(user, config);
            
            // A missing title or description gets text naming the alias, for example "No Title
            // for: main".
            this.title = config.optString("title", "No Title for: "+alias);
            this.description = config.optString("description", "No Description for: "+alias);
            // -1 means unordered, so an explicit "order": -1 is the same as leaving it out.
            this.order = config.optInt("order", -1);
        }
        
        public boolean isSecure() {
            return this.secure;
        }

        public String getAlias() {
            return this.alias;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }
        
        /* (non-Javadoc) orders the client based on order or title
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final Client client) {
            
            // Ordered clients sort before unordered ones, by ascending order with ties broken by
            // title. Unordered clients sort by title. For example, orders 2 and 5 and two
            // unordered clients sort as 2, 5, then the unordered ones alphabetically.
            if ( this.order != -1 && client.order != -1 ) {
                if ( this.order == client.order ) {
                    return this.title.compareTo(client.title);
                } else {
                    return this.order - client.order;
                }
            } else if (this.order != -1) {
                return -1;
            } else if (client.order != -1) {
                return 1;
            }
            
            return this.title.compareTo(client.title);
        }
    }
    
    /** Default serial uid */
    private static final long serialVersionUID = -7356782378844327123L;
    
    private static final Logger LOG = LoggerFactory.getLogger(StartPage.class);
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String pathInfo = request.getPathInfo();
        
        // Check for direct start page access
        if ( !"/".equals(pathInfo) && pathInfo != null ) {
            LOG.debug("Request for unknown resource: {}", pathInfo);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        // Check the session and redirect if necessary
        if ( sessionCheck(request, response) ) {
         return; // session check has redirected, ignore this request
        }
        
        User user = setupUser(request, response);
        try {
            LOG.debug("Request for index page from {}", user);
            
            JSONObject defaultMatch = null;
            int count = 0;
            Collection<String> configIds = Activator.getDefault().getConfigIds();
            // With no configs at all, the error page is shown to every user.
            if ( configIds.size() == 0 ) {
                LOG.error("No client configurations are available");
                
                // Create binding for html page templates
                Map<String, Object> binding = new HashMap<String, Object>();
                binding.put("alias", "configuations, There are none");
                
                // No clients is an error page
                String htmlTemplate = "/templates/no_client.groovy";
                
                setCacheExpireDate(response, 0);
                writeHtml(request, response, htmlTemplate, binding);
                return;
            }
            
            List<JSONObject> availableConfigs = new ArrayList<JSONObject>();
            for ( String id : configIds ) {
                LOG.debug("Checking config {}", id);
                JSONObject config = Activator.getDefault().getConfigElement(id);
                
                // Missing, disabled or unpublished configs are skipped; "enable" and "publish"
                // both default to true. HtmlPage checks only "enable", so an unpublished client is
                // hidden here but still served by its alias.
                if (config != null) {
                    boolean enabled = config.optBoolean("enable", true);
                    if (! enabled) {
                        continue;
                    }
                    
                    boolean published = config.optBoolean("publish", true);
                    if ( !published ) {
                        continue;
                    }
                    
                    if ( hasAccess(user, config) ) {
                        availableConfigs.add(config);
                        // The default is the first accessible config in getConfigIds order; it is
                        // used only when exactly one matches.
                        if (defaultMatch == null ) {
                            defaultMatch = config;
                        }
                        count++;
                    }
                }
            }
            
            if ( count == 0 ) {
                LOG.debug("Found no available configs");
                
                // No configs are available to this user
                if ( user.isAnonymous() ) {
                    // Anonymous user - redirect to login page
                    LOG.debug("User is anonymous, redirecting to login");
                    // Unlike HtmlPage, the request is not saved before this login redirect.
                    String u = response.encodeRedirectURL("login.html");
                    response.sendRedirect(u);
                } else {
                    // User is logged in but cannot see anything
                    
                    // Create binding for html page templates
                    Map<String, Object> binding = new HashMap<String, Object>();
                    binding.put("alias", "for user "+user.getName());
                    
                    // No clients is an error page
                    String htmlTemplate = "/templates/no_client.groovy";
                    
                    // The error and list pages are sent with an expiry of 5, so a change in access
                    // shows up soon.
                    setCacheExpireDate(response, 5);
                    writeHtml(request, response, htmlTemplate, binding);
                }
            } else if ( count == 1 ) {
                LOG.debug("Found one available config {}", defaultMatch.optString("id"));
                String id = defaultMatch.optString("id");
                
                LOG.debug("User has config access to {} redirecting", id);
                
                // User has one config available, forward to it directly
                RequestDispatcher rd = request.getRequestDispatcher("/"+id+".html");
                // This is a forward, not a redirect, so the browser URL is unchanged; id "main"
                // gives "/main.html". The forward finishes before the finally block, so teardown
                // runs after the client page is written.
                rd.forward(request, response);
            } else {
                LOG.debug("Found more than one availabe configs, listing them all...");
                // Get all config items which are available to the user

                List<Client> clients = new ArrayList<Client>();
                for ( JSONObject config : availableConfigs ) {
                    String id = config.optString("id");
                    clients.add(new Client(id, config, user));
                }
                
                // Order the clients in the list
                Collections.sort(clients);
                
                // Create binding for html page templates
                Map<String, Object> binding = new HashMap<String, Object>();
                binding.put("weaveVersion", Activator.getDefault().getVersion());
                binding.put("clients", clients);
                binding.put("request", request);
                binding.put("response", response);
                binding.put("userid", user.getName());
                
                // Client list page
                String htmlTemplate = "/templates/client_list.groovy";
                
                setCacheExpireDate(response, 5);
                writeHtml(request, response, htmlTemplate, binding);
            }
        } finally {
            teardownUser(request, response);
        }
    }
}
