/*
 * Reads script declarations from the Eclipse extension registry for a given extension point. An
 * element counts when its name equals the requested type, it has a file attribute, and its
 * application attribute is absent or equals the requested application. For those elements
 * getLastModified returns the newest modification date of the declared files, and getScripts reads
 * each file from the bundle that contributed it into a LibraryScript list sorted by start level.
 * getInstance creates one instance on first call and returns it afterwards; the instance holds no
 * state of its own.
 */
package com.norbero.client.weave.config;

import com.norbero.support.io.UtfReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigTracker {
  private static final Logger LOG = LoggerFactory.getLogger(ClientConfigTracker.class);
  private static ClientConfigTracker instance;
  
  public static ClientConfigTracker getInstance() {
    if (instance==null) {
      instance = new ClientConfigTracker();
    }
    return instance;
  } 

  public Date getLastModified(String extensionPoint, String type, String application) {
    // Starting at the epoch means the result is never null: with no matching script, or none whose
    // date can be read, the caller gets Date(0).
    Date date = new Date(0);
    IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    IConfigurationElement[] extensionElements = extensionRegistry.getConfigurationElementsFor(extensionPoint);
    for (int i = 0; i < extensionElements.length; i++) {
      String name = extensionElements[i].getName();
      if (name.equals(type) && extensionElements[i].getAttribute("file") != null) {
        String resource = extensionElements[i].getAttribute("file");
        String alias = extensionElements[i].getAttribute("application");
        // Scripts without an application are included for all applications
        if ((alias == null) || (alias.equals(application))) {
          // The file path is resolved inside the bundle named by the contributor of the declaring
          // element, not inside this bundle.
          Bundle bundle = Platform.getBundle(extensionElements[i].getContributor().getName()); 
          Date d = getLastModified(bundle, resource);
          // Scripts whose date can't be read come back as null and are skipped; otherwise the
          // later date wins.
          if ((d != null) && (d.after(date))) {
            date = d;
          }
        }
      }
    }
    return date;
  }

  /**
   * Finds the resource in the bundle, converts its URL to a file URL and reads the file's
   * modification time. Returns null when the resource is not found, the file does not exist, or a
   * URI or I/O error occurs, so one bad entry doesn't stop the scan.
   */
  private Date getLastModified(Bundle bundle, String resource) {
    Path path = new Path(resource);
    try {
      URL url = FileLocator.find(bundle, path, null);
      if (url == null) {
        return null;
      }
      url = FileLocator.toFileURL(url);
      if (url == null) {
        return null;
      }
      File f = new File(url.toURI());
      if (!f.exists()) {
        return null;
      }
      return new Date(f.lastModified());
    } catch (URISyntaxException | IOException e) {
      LOG.error("Could not find date of script " + resource);
      return null;
    }
  }

  public List<LibraryScript> getScripts(String extensionPoint, String type, String application) {
    return getScriptObjects(extensionPoint, type, application);
  }
  
  private List<LibraryScript> getScriptObjects(String extensionPoint, String type, String application) {
    IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    IConfigurationElement[] extensionElements = extensionRegistry.getConfigurationElementsFor(extensionPoint);
    List<LibraryScript> scripts = new ArrayList<LibraryScript>();
    for (int i = 0; i < extensionElements.length; i++) {
      String name = extensionElements[i].getName();
      if (name.equals(type) && extensionElements[i].getAttribute("file") != null) {
        String resource = extensionElements[i].getAttribute("file");
        // The start level attribute may be absent; LibraryScript then falls back to its default.
        String startLevel = extensionElements[i].getAttribute("startLevel");
        String alias = extensionElements[i].getAttribute("application");
        // Scripts without an application are included for all applications
        if ((alias == null) || (alias.equals(application))) {
          loadResource(type, extensionElements, scripts, i, resource, startLevel);
        }
      }
    }
    // Sorting uses LibraryScript.compareTo, so lower start levels come first whatever order the
    // registry returned.
    Collections.sort(scripts);
    return scripts;
  }

  private void loadResource(String type, IConfigurationElement[] extensionElements, List<LibraryScript> scripts, int i, String resource, String startLevel) {
    Bundle bundle = Platform.getBundle(extensionElements[i].getContributor().getName()); 
    Path path = new Path(resource);
    URL url;
    try {
      url = FileLocator.find(bundle, path, null);
      url = FileLocator.toFileURL(url);
      // Read in the script from the bundle
      InputStream inputStream = FileLocator.openStream(bundle, path, false);
      try {
        String script = getInputStreamAsString(inputStream);
        scripts.add(new LibraryScript(script, startLevel));
      } catch (IOException e) {
        LOG.error("Could not load script: " + resource + " in bundle " + extensionElements[i].getContributor().getName(), e);
      } finally {
        try {
          inputStream.close();
        } catch (IOException e) {
        }
      }
    } catch (IOException e) {
      // A failure to locate or open the script is logged and that script is left out, while the
      // remaining ones are still loaded.
      LOG.error("Could not find script " + resource + " of type " + type);
    }
  }

  /**
   * Every line read is followed by a single \n, so line endings are normalised: "a\r\nb" becomes
   * "a\nb\n".
   */
  private String getInputStreamAsString(InputStream is) throws IOException {
    BufferedReader br  = new BufferedReader(new UtfReader(is));
    StringBuffer scriptBuffer = new StringBuffer();
    String line = null;
    while ((line = br.readLine()) != null) {
      scriptBuffer.append(line+"\n");
    }
    return scriptBuffer.toString();
  }
}
