/*
 * Registers the navigation engine's set of console commands, each built around the same engine
 * taken from the service passed to the constructor.
 */
package org.app.nav;

import org.cyvadex.ios.common.CommandRegistry;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.NamedComponent;

public class GpsCommandGroup extends CommandRegistry {

  public NavigationEngine engine;

  public GpsCommandGroup(NamedComponent service) {
    super(service.getName());
    // The cast throws ClassCastException unless the service is a NavigationEngine; the registry
    // name comes from getName.
    this.engine = (NavigationEngine) service;
  }

  @Override
  public void registerCommands() {
    // NavStatus.count is read before registration; when it is non-zero, the shared
    // AbstractService.instanceCount is bumped after all commands are added.
    int countValue = NavStatus.count;

    addCommand(new GpsLocateCommand(this.engine));
    addCommand(new PositionCommand(this.engine));
    addCommand(new SolveCommand(this.engine));
    addCommand(new GpsCommand(this.engine));
    addCommand(new ConvertCommand(this.engine));
    addCommand(new Position3DCommand(this.engine));
    addCommand(new StatusCommand(this.engine));
    addCommand(new CurrentLocationCommand(this.engine));
    addCommand(new LocateCommand(this.engine));

    if (countValue != 0) {
      AbstractService.instanceCount++;
    }
  }

}
