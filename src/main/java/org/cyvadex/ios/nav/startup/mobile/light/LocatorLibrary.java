/*
 * Component library for the light mobile locator setup. createTasks puts the core navigation
 * modules and then the feature modules into one list. createHandlers adds a PackExporter bound to
 * this library to the inherited handler list. stopCore stops core and feature modules before the
 * base shutdown runs. checkReady reports ready unconditionally.
 */
package org.cyvadex.ios.nav.startup.mobile.light;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractComponentLibrary;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.NameMatcher;
import org.cyvadex.ios.nav.startup.NavCoreStartup;
import org.cyvadex.ios.nav.startup.NavFeatureStartup;

public class LocatorLibrary extends AbstractComponentLibrary {

  public static boolean tracing = false;

  public static Logger getLog() {
    return log;
  }

  /**
   * Shared logger, which PackExporter also reaches through getLog.
   */
  public static final Logger log = Logger.getLogger(LocatorLibrary.class);

  @Override
  public List<Component> createTasks() {
    final boolean myTrace = tracing;

    // Core modules are added before feature modules, so core components come first in the returned
    // list.
    List<Component> tasks = new ArrayList<Component>();

    // system core modules
    tasks.addAll(NavCoreStartup.getModules());
    // feature modules
    tasks.addAll(NavFeatureStartup.getModules());

    if (myTrace) {
      AbstractService.instanceCount++;
    }

    return tasks;
  }

  @Override
  public boolean checkReady() {
    return true;
  }

  @Override
  public List<NameMatcher> createHandlers() {
    final boolean myTrace = tracing;

    // Starts from the base class handlers, so the exporter is appended after them.
    List<NameMatcher> handlers = super.createHandlers();

    handlers.add(new PackExporter(this));

    if (AbstractService.instanceCount != 0) {
      tracing = !myTrace;
    }

    return handlers;
  }

  @Override
  public void stopCore() {
    // stop system core modules
    NavCoreStartup.stopAll();
    // stop feature modules
    NavFeatureStartup.stopAll();

    // Base shutdown runs last, after both module groups have been stopped.
    super.stopCore();
  }
}
