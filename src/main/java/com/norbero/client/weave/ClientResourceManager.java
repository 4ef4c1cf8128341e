/*
 * Collects the CSS, theme, app, static and dynamic JavaScript sources that OSGi bundles ship under
 * /client and /templates, and serves them as joined text with a combined CRC. A bundle listener
 * finds stylesheet, theme and app entries as bundles come and go, and hands each add or remove to
 * a single-thread executor that updates maps keyed by folder, theme or file name. DynamicScript
 * keeps its own listener, orders bundles by their Require-Bundle dependencies, and rebuilds its
 * script list lazily when marked dirty. open() must run before any getter, and close() undoes it.
 */
package com.norbero.client.weave;

import com.norbero.client.jsmin.JSMinService;
import com.norbero.client.weave.servlet.dependency.Dependable;
import com.norbero.client.weave.servlet.dependency.DependencyManager;
import com.norbero.support.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientResourceManager
{
  private static final Logger LOG = LoggerFactory.getLogger(ClientResourceManager.class);

  /**
   * The order here sets the output order: styles and dynamic scripts from "lib" come first and
   * those from "plugins" come last.
   */
  private static final String[] FOLDERS = new String[]
  {"lib", "extensions", "components", "core", "panels","actions","plugins"};

  private final BundleContext context;
  private final ThreadFactory threadFactory;
  /**
   * Stylesheets keyed by FOLDERS entry. Writes come from the executor thread and reads from
   * callers, so every access to this map and to themes locks the map itself.
   */
  private final Map<String, List<SourceReader>> styles;

  /**
   * Keyed by the name of the directory that directly holds each .css file under /client/themes/.
   */
  private final Map<String, List<SourceReader>> themes;
  /**
   * Keyed by the app script's file name without ".js". Only getAppScript reads it, and it takes
   * the first reader in the list.
   */
  private final Map<String, List<SourceReader>> apps;
  private final ClientBundleListener clientBundleScriptListener;

  private DynamicScript dynamicScript;
  private ClientBundleListener dynamicScriptListener;
  private SourceReader appScript;
  /**
   * Single-threaded, so add and remove events run one at a time in the order the listener submits
   * them.
   */
  private ExecutorService scriptUpdateExecutor;

  private SourceReader coreTemplate;
  private StaticSources staticSources;

  ClientResourceManager(final BundleContext context)
  {
    this.context = context;
    this.threadFactory = ThreadFactoryBuilder.createThreadFactory("dynamic-source-builder");
    this.styles = new HashMap<String, List<SourceReader>>();
    this.themes = new HashMap<String, List<SourceReader>>();
    this.apps = new HashMap<String, List<SourceReader>>();
    this.clientBundleScriptListener = new ClientBundleListener(context, new ClientBundleListener.BundleRegistry()
    {
      public void register(final Bundle bundle)
      {
        // Find any stylesheets under the /client/css/ location... 
        for (final String folder : FOLDERS)
        {
          // The search is recursive, so a stylesheet in a subfolder of a folder is still filed
          // under that top-level folder name.
          Enumeration<?> entries = bundle.findEntries("/client/css/" + folder, "*.css", true);
          if (entries != null)
          {
            while (entries.hasMoreElements())
            {
              final URL entry = (URL) entries.nextElement();
              scriptUpdateExecutor.submit(new AddScriptSourceEvent(styles, folder, entry));
            }
          }
        }
        // Find any stylesheets under the /client/themes/ location... 
        Enumeration<?> entries = bundle.findEntries("/client/themes/", "*.css", true);
        if (entries != null)
        {
          while (entries.hasMoreElements())
          {
            final URL entry = (URL) entries.nextElement();
            // The theme name is the last directory in the path. For example,
            // "/client/themes/dark/main.css" is cut to "/client/themes/dark" and then to "dark". A
            // nested "/client/themes/dark/sub/x.css" gives "sub".
            String path = entry.getPath();
            int idx = path.lastIndexOf("/");
            String theme = path.substring(0, idx);
            idx = theme.lastIndexOf("/");
            theme = theme.substring(idx + 1);
            
            scriptUpdateExecutor.submit(new AddScriptSourceEvent(themes, theme, entry));
          }
        }
        // Find any scripts under the /client/js/apps/ location... 
        entries = bundle.findEntries("/client/js/apps", "*.js", false);
        if (entries != null)
        {
          while (entries.hasMoreElements())
          {
            final URL entry = (URL) entries.nextElement();
            String path = entry.getPath();
            int idx = path.lastIndexOf("/");
            // Drops the directory and the last three characters, which the "*.js" filter
            // guarantees are ".js". For example, "/client/js/apps/editor.js" becomes "editor".
            String filename = path.substring(idx + 1, path.length() - 3);
            scriptUpdateExecutor.submit(new AddScriptSourceEvent(apps, filename, entry));
          }
        }
      }

      // Mirrors register() path for path, so each entry gets a remove event with the same map key
      // that its add event used.
      public void unregister(final Bundle bundle)
      {
        // Find any stylesheets under the /client/css/ location... 
        for (final String folder : FOLDERS)
        {
          Enumeration<?> entries = bundle.findEntries("/client/css/" + folder, "*.css", true);
          if (entries != null)
          {
            while (entries.hasMoreElements())
            {
              final URL entry = (URL) entries.nextElement();
              scriptUpdateExecutor.submit(new RemoveScriptSourceEvent(styles, folder, entry));
            }
          }
        }
        Enumeration<?> entries = bundle.findEntries("/client/themes/", "*.css", true);
        if (entries != null)
        {
          while (entries.hasMoreElements())
          {
            final URL entry = (URL) entries.nextElement();
            String path = entry.getPath();
            int idx = path.lastIndexOf("/");
            String theme = path.substring(0, idx);
            idx = theme.lastIndexOf("/");
            theme = theme.substring(idx + 1);
            
            scriptUpdateExecutor.submit(new RemoveScriptSourceEvent(themes, theme, entry));
          }
        }
        // Find any scripts under the /client/js/apps/ location... 
        entries = bundle.findEntries("/client/js/apps", "*.js", false);
        if (entries != null)
        {
          while (entries.hasMoreElements())
          {
            final URL entry = (URL) entries.nextElement();
            String path = entry.getPath();
            int idx = path.lastIndexOf("/");
            String filename = path.substring(idx + 1, path.length() - 3);
            scriptUpdateExecutor.submit(new RemoveScriptSourceEvent(apps, filename, entry));
          }
        }
      }
    });
  }

  /**
   * The order matters. The executor must exist before clientBundleScriptListener.open(), because
   * register() submits to scriptUpdateExecutor and would hit a null field if bundles were reported
   * earlier.
   */
  public void open() throws IOException
  {
    // Create the core script (template)
    final URL url = this.context.getBundle().getEntry("/templates/core.groovy");
    this.coreTemplate = new SourceReader(url);
    
    this.staticSources = new StaticSources(this.context);
    
    this.dynamicScript = new DynamicScript(this.context);
    this.dynamicScriptListener = new ClientBundleListener(this.context, this.dynamicScript);
    this.dynamicScriptListener.open();
    // Created only after the core template, static sources and dynamic listener are set up.
    // StaticSources reads and builds every static script here, so an IOException from it aborts
    // open().
    this.scriptUpdateExecutor = Executors.newSingleThreadExecutor(this.threadFactory);
    this.clientBundleScriptListener.open();
  }

  public void close()
  {
    // The listener that feeds the executor is closed first. Only after that is the executor shut
    // down, because an ExecutorService rejects tasks submitted after shutdown.
    this.clientBundleScriptListener.close();
    this.scriptUpdateExecutor.shutdown();
    this.dynamicScriptListener.close();
  }
  /**
   * Runs the validator over either the static scripts, in their sorted order, or the dynamic
   * scripts, never both. Each call appends any findings to results.
   */
  public void validate(Activator.ScriptValidator validator, List<String> results, final boolean validateStaticSources)
  {
    if (validateStaticSources) {
      Iterator<SourceReader> iter = staticSources.getStaticSources().iterator();
      while (iter.hasNext()) {
        SourceReader reader = iter.next();
        validator.validateScript(reader,results);
      }
    }
    else {
      dynamicScript.validate(validator,results);
    }
  }
  public StaticSources getStaticSources()
  {
    return staticSources;
  }

  public DynamicScript getDynamicScript()
  {
    return this.dynamicScript;
  }

  /**
   * XORs the CRC of every stylesheet in getStyleSources order. An empty set gives 0. With build
   * true, each source is rebuilt first, so the CRC reflects its current content.
   */
  public long getStyleCrc(final boolean build) throws IOException
  {
    long crc = 0;
    final Collection<SourceReader> sources = getStyleSources();
    for (final SourceReader source : sources)
    {
      if (build)
      {
        source.build();
      }
      crc ^= source.getCrc();
    }
    return crc;
  }

  public String getStyle(final boolean build) throws IOException
  {
    final StringBuilder buf = new StringBuilder();
    Collection<SourceReader> sources = getStyleSources();
    for (final SourceReader source : sources)
    {
      if (build)
      {
        source.build();
      }
      buf.append("/* source: ").append(source.getUrl().getFile()).append(" */\r\n");
      buf.append(source.getContent()).append("\r\n\r\n");
    }
    return buf.toString();
  }
  
  /**
   * Gives 0 for an unknown theme name, the same value as a theme with no sources.
   */
  public long getThemeCrc(final String name, final boolean build) throws IOException
  {
    long crc = 0;
    final Collection<SourceReader> sources = getThemeSources(name);
    if (sources != null)
    {
      for (final SourceReader source : sources)
      {
        if (build)
        {
          source.build();
        }
        crc ^= source.getCrc();
      }
    }
    return crc;
  }

  /**
   * Gives an empty string for an unknown theme name.
   */
  public String getTheme(final String name, final boolean build) throws IOException
  {
    final StringBuilder buf = new StringBuilder();
    Collection<SourceReader> sources = getThemeSources(name);
    if (sources == null)
    {
      return buf.toString();
    }
    for (final SourceReader source : sources)
    {
      if (build)
      {
        source.build();
      }
      buf.append("/* source: ").append(source.getUrl().getFile()).append(" */\r\n");
      buf.append(source.getContent()).append("\r\n\r\n");
    }
    return buf.toString();
  }
  
  /**
   * The core template is read from core.groovy in open(). Passing build true rebuilds it before
   * its content is returned.
   */
  public String getCoreScript(final boolean build) throws IOException
  {
    if (build)
    {
      this.coreTemplate.build();
    }
    return this.coreTemplate.getContent(); 
  }

  // jsfile in config element
  public SourceReader getAppScript(String name) throws IOException
  {
    // The config element's "jsfile" names an app script either with or without ".js". For example,
    // "editor.js" and "editor" both look up apps under "editor".
    JSONObject obj = Activator.getDefault().getConfigElement(name);
    if (obj != null) {
      String jsfile = obj.optString("jsfile",null);
      if (jsfile != null) {
        if (jsfile.endsWith(".js")) {
          jsfile = jsfile.substring(0,jsfile.length()-3);
        }
        List<SourceReader> sources = apps.get(jsfile);
        if (sources != null && sources.size() > 0) {
          return sources.get(0);
        }
      }
    }
    // if a debug template is being used, always recreate the app script
    if (this.appScript == null || "true".equalsIgnoreCase(System.getProperty("weave.script.debug")))
    {
      final URL jspage = this.context.getBundle().getEntry("/templates/app.groovy");
      this.appScript = new SourceReader(jspage);
      this.appScript.build();
    }
    return this.appScript;
  }
  
  /**
   * Gives a new list, built under the styles lock, so later add or remove events do not change
   * what the caller iterates.
   */
  public List<SourceReader> getStyleSources()
  {
    final List<SourceReader> result = new ArrayList<SourceReader>();
    synchronized (this.styles)
    {
      for (final String folder : FOLDERS)
      {
        final List<SourceReader> sources = this.styles.get(folder);
        if (sources != null)
        {
          result.addAll(sources);
        }
      }
    }
    return result;
  }

  public List<SourceReader> getThemeSources(final String name)
  {
    synchronized (this.themes)
    {
      final List<SourceReader> sources = this.themes.get(name);
      if (sources != null)
      {
        // A copy taken under the lock, as for the styles, so add or remove events on the executor
        // thread never change it while a caller iterates. Returns null for an unknown name.
        return Collections.unmodifiableList(new ArrayList<SourceReader>(sources));
      }
    }
    return null;
  }

  /**
   * Builds a SourceReader for one URL and appends it to the list under its key, creating the list
   * on first use. The build happens before the lock is taken, so slow reads do not block readers
   * of the map.
   */
  private class AddScriptSourceEvent implements Runnable
  {

    private final Map<String, List<SourceReader>> target;
    private final String folder;
    private final URL url;

    public AddScriptSourceEvent(final Map<String, List<SourceReader>> target, final String folder, final URL url)
    {
      this.target = target;
      this.folder = folder;
      this.url = url;
    }

    public void run()
    {
      try
      {
        final SourceReader source = new SourceReader(this.url);
        source.build();
        synchronized (this.target)
        {
          List<SourceReader> resource = this.target.get(this.folder);
          if (resource == null)
          {
            resource = new ArrayList<SourceReader>();
            this.target.put(this.folder, resource);
          }
          resource.add(source);
        }
        LOG.debug("Added script source from {}", this.url);
      }
      catch (final IOException ioex)
      {
        // A failed read is logged and the source is left out. Later entries still run, because the
        // exception does not escape the executor task.
        LOG.error("Unable to load script resource from {}", this.url, ioex);
      }
    }
  }

  /**
   * Removes the entry that SourceReader's equals matches against a new reader for the same URL.
   * The key is dropped once its list becomes empty, so getThemeSources then returns null for it.
   */
  private class RemoveScriptSourceEvent implements Runnable
  {

    private final Map<String, List<SourceReader>> target;
    private final String folder;
    private final URL url;

    public RemoveScriptSourceEvent(final Map<String, List<SourceReader>> target, final String folder, final URL url)
    {
      this.target = target;
      this.folder = folder;
      this.url = url;
    }

    public void run()
    {
      synchronized (this.target)
      {
        final List<SourceReader> resource = this.target.get(this.folder);
        if (resource != null)
        {
          final SourceReader source = new SourceReader(this.url);
          if (resource.remove(source))
          {
            LOG.debug("Removed script source from {}", this.url);
            if (resource.size() == 0)
            {
              this.target.remove(this.folder);
            }
          }
        }
      }
    }
  }
  
  /**
   * Loads every static script of the current STATIC_VERSION once, at construction, and caches the
   * joined text and its minified form on first request.
   */
  public static class StaticSources {
    private final List<SourceReader> staticSources = new ArrayList<SourceReader>();
    private String staticScript = null;
    private String staticScriptCompressed = null;
    private final long staticScriptCrc;
    
    StaticSources(final BundleContext context) throws IOException {

      // The search is not recursive: only .js files directly in the versioned content folder are
      // included.
      Enumeration<?> staticScripts = context.getBundle().findEntries("/templates/js/static/v" + Activator.STATIC_VERSION + "/content", "*.js", false);
      if (staticScripts != null)
      {
        long crc = 0;
        List<URL> sortedUrls = new ArrayList<URL>();
        while (staticScripts.hasMoreElements())
        {
          final URL entry = (URL) staticScripts.nextElement();
          sortedUrls.add(entry);
        }
        // findEntries gives no set order, so sorting by URL file path makes the joined script and
        // its order the same on every start.
        Collections.sort(sortedUrls,new Comparator<URL>() {
          public int compare(URL o1, URL o2)
          {
            return o1.getFile().compareTo(o2.getFile()); 
          }
        });
        for (final URL entry : sortedUrls) {
          SourceReader source = new SourceReader(entry);
          source.build();
          // The CRC is the XOR of each script's CRC, taken right after build, so it is fixed for
          // the life of this object.
          crc ^= source.getCrc();
          synchronized(staticSources) {
            staticSources.add(source);
          }
        }
        this.staticScriptCrc = crc;
      } 
      else {
        // With no static scripts found, the CRC is this fixed constant rather than the XOR result
        // of 0.
        this.staticScriptCrc = 0xdeadbeef;
      }
    }

    public long getCrc()
    {
      return this.staticScriptCrc;
    }
    /**
     * Both texts are built at most once and then reused. When no JSMin service is available, the
     * plain text is stored as the compressed text, and later calls keep returning it even if the
     * service appears afterwards.
     */
    public String getScript(final boolean compressed) throws IOException
    {
      if (this.staticScript == null)
      {
        final StringBuilder buf = new StringBuilder();
        Collection<SourceReader> sources = getStaticSources();
        for (final SourceReader source : sources)
        {
          // Each script gets a "// source: path" header line and is followed by a blank line.
          buf.append("// source: ").append(source.getUrl().getFile()).append("\r\n");
          buf.append(source.getContent()).append("\r\n\r\n");
        }
        this.staticScript = buf.toString();
      }
      if (compressed)
      {
        if (this.staticScriptCompressed == null)
        {
          final JSMinService jsMinService = Activator.getDefault().getJSMinService();
          if (jsMinService != null)
          {
            final long startTime = System.currentTimeMillis();
            this.staticScriptCompressed = jsMinService.minify(this.staticScript);
            LOG.debug("{}ms to minify static script", System.currentTimeMillis() - startTime);
          }
          else
          {
            this.staticScriptCompressed = this.staticScript;
          }
        }
        return this.staticScriptCompressed;
      }
      return this.staticScript;
    }
    /**
     * Gives a read-only view of the live list, not a copy. The list is filled only in the
     * constructor.
     */
    private Collection<SourceReader> getStaticSources()
    {
      synchronized (this.staticSources)
      {
        return Collections.unmodifiableList(this.staticSources);
      }
    }
    /**
     * Maps each script to a name under "static-script/v" + STATIC_VERSION + "/content/". For
     * example, ".../content/base.js" becomes "static-script/v" + STATIC_VERSION +
     * "/content/base.js".
     */
    public Collection<String> getStaticSourceNames()
    {
      synchronized (this.staticSources)
      {
        Collection<String> names = new ArrayList<String>();
        for (SourceReader source: this.staticSources) {
          URL url = source.getUrl();
          String name = url.getFile();
          int idx = name.lastIndexOf("/");
          // A path with no "/" after the first character is used whole.
          if (idx > 0) {
            name = name.substring(idx+1);
          }
          name = "static-script/v" + Activator.STATIC_VERSION + "/content/"+name;
          names.add(name);
        }
        return names;
      }
    }

  }
  /**
   * Acts as the bundle registry for its own listener. register and unregister rebuild the
   * dependency-sorted bundle list and set dirty. build() then turns that list into script readers
   * on the next read. sourceReaders is guarded by the sourceBundles lock.
   */
  public static class DynamicScript implements ClientBundleListener.BundleRegistry
  {
    private SourceReader dynamicScriptTemplate;
    private final BundleDependencyParser bundleDependencyParser;
    private final DependencyManager<DynamicSourceBundle> dependencyManager;
    private final Map<String, DynamicSourceBundle> bundleMap;
    private final List<DynamicSourceBundle> sourceBundles;
    private final List<SourceReader> sourceReaders;
    private boolean dirty;

    public DynamicScript(final BundleContext context)
    {
      final URL url = context.getBundle().getEntry("/templates/js/dynamic.js");
      this.dynamicScriptTemplate = new SourceReader(url);
      this.bundleDependencyParser = new BundleDependencyParser();
      this.dependencyManager = new DependencyManager<DynamicSourceBundle>();
      this.bundleMap = new HashMap<String, DynamicSourceBundle>();
      this.sourceBundles = new ArrayList<DynamicSourceBundle>();
      this.sourceReaders = new ArrayList<SourceReader>();
    }
    /**
     * Brings the reader list up to date before validating. The validator then sees the same
     * scripts, in the same order, that getScript would join.
     */
    void validate(Activator.ScriptValidator validator,List<String> results) {
      build();
      synchronized (this.sourceBundles) {
        Iterator<SourceReader> iter = sourceReaders.iterator();
        while (iter.hasNext()) {
          SourceReader reader = iter.next();
          validator.validateScript(reader,results);
        }
      }
    }
    /**
     * XORs the dynamic.js template CRC with the CRC of each dynamic script. With build true, each
     * one is rebuilt first.
     */
    public long getCrc(final boolean build) throws IOException
    {
      build();
      if (build)
      {
        this.dynamicScriptTemplate.build();
      }
      long crc = this.dynamicScriptTemplate.getCrc();
      // build() refills the list under this lock when another request finds it dirty.
      synchronized (this.sourceBundles)
      {
        for (final SourceReader source : this.sourceReaders)
        {
          if (build)
          {
            source.build();
          }
          crc ^= source.getCrc();
        }
      }
      return crc;
    }

    /**
     * Joins the dynamic.js template followed by every dynamic script in build() order. The debug
     * flag is passed on to addScript for each one.
     */
    public String getScript(final boolean build,boolean debug) throws IOException
    {
      build();
      final StringBuilder buf = new StringBuilder();
      addScript(this.dynamicScriptTemplate, buf,build,debug);
      synchronized (this.sourceBundles)
      {
        for (final SourceReader source : this.sourceReaders)
        {
          addScript(source, buf,build,debug);
        }
      }
      return buf.toString();
    }
    
    /**
     * In debug mode, each script is wrapped in try { ... } catch(_dbgex). A script that throws
     * then reports its URL through Weave.error, and the scripts after it still run.
     */
    private void addScript(SourceReader source,StringBuilder buf,boolean build,boolean debug) throws IOException {
      if (build)
      {
        source.build();
      }
      buf.append("// source: " + source.getUrl().getFile()).append("\r\n");
      if (debug) {
        buf.append("try {").append("\r\n");
      }
      String code = source.getContent();
      buf.append(code);
      if (debug) {
        buf.append("} catch(_dbgex) {").append("\r\n");
        buf.append("\tvar src = \""+source.getUrl()+"\";").append("\r\n");
        buf.append("\tWeave.error(\"Unable to start {0}<br/>{1}\", src, _dbgex);").append("\r\n");
        buf.append("}");
        buf.append("\r\n\r\n");
      }
    }

    /**
     * Runs only when register or unregister has set dirty. The outer loop is FOLDERS and the inner
     * loop is the dependency-sorted bundles, so every bundle's "lib" scripts come before any
     * bundle's "extensions" scripts. Within one folder, the scripts follow bundle order.
     */
    private void build()
    {
      if (this.dirty) {
        synchronized (this.sourceBundles)
        {
          // load client scripts in the specified order
          LOG.debug("Loading client scripts");
          int scriptCount = 0;
          int bundleCount = 0;
          List<SourceReader> readers = new ArrayList<SourceReader>();
          for (final String folder : FOLDERS) {
            for (final DynamicSourceBundle source : this.sourceBundles)
            {
              // Placeholder entries made for dependencies that have not registered yet have no
              // bundle, so they are skipped and only counted once a real bundle fills them.
              if (source.bundle != null)
              {
                bundleCount++;
                Enumeration<?> entries = source.bundle.findEntries("/client/js/"+folder, "*.js", true);
                if (entries != null)
                {
                  while (entries.hasMoreElements())
                  {
                    final URL entry = (URL) entries.nextElement();
                    LOG.debug("Loading client script from {}", entry);
  
                    // The readers are created but not built here. Content is built only when a
                    // caller passes build true, or through validate.
                    final SourceReader reader = new SourceReader(entry);
                    readers.add(reader);
                    scriptCount++;
                  }
                }
              }
            }
          }
          LOG.debug("Loaded {} client scripts from {} bundles", scriptCount, bundleCount);
          // The list is swapped in place under the lock, so a reader holding the same lock never
          // sees a half-filled list.
          this.sourceReaders.clear();
          this.sourceReaders.addAll(readers);
          this.dirty = false;
        }
      }
    }

    public void register(final Bundle bundle)
    {
      final String name = bundle.getSymbolicName();
      LOG.debug("Registering client scripts from {}", name);

      final List<String> dependencies = this.bundleDependencyParser.getDependencies(bundle);

      // Entries are keyed by symbolic name. If a bundle's name was first added as a placeholder by
      // another bundle's dependency, the real bundle is filled in here instead of adding a second
      // entry.
      DynamicSourceBundle dsb = this.bundleMap.get(name);
      if (dsb == null)
      {
        dsb = new DynamicSourceBundle(name, bundle);
        this.bundleMap.put(name, dsb);
      }
      else if (dsb.bundle == null)
      {
        dsb.bundle = bundle;
      }

      for (final String dependency : dependencies)
      {
        DynamicSourceBundle d = this.bundleMap.get(dependency);
        if (d == null)
        {
          // A dependency that is not yet present becomes a placeholder with a null bundle, so the
          // ordering still holds when it registers later.
          d = new DynamicSourceBundle(dependency, null);
          this.bundleMap.put(dependency, d);
        }

        this.dependencyManager.addDependency(dsb, d);
      }

      // Re-sorts all known entries, placeholders included, in the order
      // DependencyManager.sortByDependency returns. The result then replaces sourceBundles.
      final List<DynamicSourceBundle> sorted = this.dependencyManager.sortByDependency(this.bundleMap.values());

      synchronized (this.sourceBundles)
      {
        this.sourceBundles.clear();
        this.sourceBundles.addAll(sorted);
        this.dirty = true;
      }
    }

    public void unregister(final Bundle bundle)
    {
      final String name = bundle.getSymbolicName();
      LOG.debug("Un-registering client scripts from {}", name);

      // Unknown names are ignored. Placeholders created for this bundle's dependencies stay in the
      // map.
      final DynamicSourceBundle dsb = this.bundleMap.remove(name);
      if (dsb != null)
      {
        this.dependencyManager.remove(dsb);
        final List<DynamicSourceBundle> sorted = this.dependencyManager.sortByDependency(this.bundleMap.values());

        synchronized (this.sourceBundles)
        {
          this.sourceBundles.clear();
          this.sourceBundles.addAll(sorted);
          this.dirty = true;
        }
      }
    }
  }

  /**
   * One node in the dependency graph. Equality and hashing use only the name, so a placeholder and
   * the real bundle with the same symbolic name count as the same node. bundle is not final so
   * register can fill in a placeholder.
   */
  private static class DynamicSourceBundle implements Dependable<DynamicSourceBundle>
  {
    private final String name;
    private Bundle bundle;
    private Set<DynamicSourceBundle> dependencies;

    public DynamicSourceBundle(final String name, final Bundle bundle)
    {
      this.name = name;
      this.bundle = bundle;
    }

    /**
     * Keeps its own copy of the set it is given. In this class, the copy is read only by toString.
     */
    public void dependencyUpdate(final Set<DynamicSourceBundle> updatingObjects)
    {
      this.dependencies = new HashSet<DynamicSourceBundle>(updatingObjects);
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
      return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      final DynamicSourceBundle other = (DynamicSourceBundle) obj;
      if (this.name == null)
      {
        if (other.name != null)
        {
          return false;
        }
      }
      else if (!this.name.equals(other.name))
      {
        return false;
      }
      return true;
    }

    @Override
    public String toString()
    {
      final StringBuilder builder = new StringBuilder();
      builder.append("DynamicSourceBundle [");
      if (this.name != null)
      {
        builder.append("name=");
        builder.append(this.name);
        builder.append(", ");
      }
      if (this.dependencies != null)
      {
        builder.append("dependencies=");
        builder.append(this.dependencies);
      }
      builder.append("]");
      return builder.toString();
    }
  }

  private static class BundleDependencyParser
  {
    private final Pattern pattern;

    public BundleDependencyParser()
    {
      // Group 1 is a dotted symbolic name with at least one dot, optionally followed by a
      // ;name="value" attribute. A single-token name with no dot never matches.
      this.pattern = Pattern.compile("(([a-zA-Z_]\\w*\\.)+\\w+)(\\;\\w+=\\\".+?\\\")?");
    }

    public List<String> getDependencies(final Bundle bundle)
    {
      final Dictionary<?, ?> headers = bundle.getHeaders();
      // A missing header gives null, which fails the instanceof check, so the method returns an
      // empty list.
      final Object requireBundle = headers.get("Require-Bundle");
      if (requireBundle instanceof String)
      {
        // Require-Bundle header syntax
        // Require-Bundle ::= bundle-description ( ',' bundle-description )*
        // bundle-description ::= symbolic-name ( ';' attribute )*
        // symbolic-name ::= token ( '.' token )*
        // attribute ::= resolution | specific-version | other-attribute
        // resolution ::= 'resolution:=' ( 'optional' | 'mandatory' )
        // specific-version ::= 'specification-version=' version
        // other-attribute ::= attribute-name '=' argument
        final List<String> dependencies = new ArrayList<String>();
        final Matcher matcher = this.pattern.matcher((String) requireBundle);
        // Each match adds one name. For example,
        // "org.sample.core;visibility:=reexport,org.sample.ui" gives org.sample.core and then
        // org.sample.ui. "visibility:=" is not matched as an attribute, and the word "reexport"
        // has no dot, so neither adds an entry.
        while (matcher.find())
        {
          // The name alone is the dependency; a matched attribute is left out.
          dependencies.add(matcher.group(1));
        }
        return dependencies;
      }
      return Collections.emptyList();
    }
  }
}
