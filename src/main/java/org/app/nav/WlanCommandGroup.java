/*
 * Registers the PositionConverter console commands, each built around the engine field.
 */
package org.app.nav;

import org.cyvadex.ios.common.CommandRegistry;
import org.cyvadex.ios.common.startup.AbstractService;

public class WlanCommandGroup extends CommandRegistry {

  protected WlanCommandGroup() {
    // The registry is created with a null name.
    super(null);
  }

  /**
   * Public and never set in this class; it must be assigned before registerCommands, or every
   * command gets a null converter.
   */
  public PositionConverter engine;

  @Override
  public void registerCommands() {
    int countValue = NavStatus.count;

    addCommand(new OffsetCommand(this.engine));
    addCommand(new RouteCommand(this.engine));
    addCommand(new ForwardCommand(this.engine));
    addCommand(new WlanCommand(this.engine));
    addCommand(new ReverseCommand(this.engine));
    addCommand(new AltitudeCommand(this.engine));
    addCommand(new PositionQueryCommand(this.engine));
    addCommand(new WlanCurrentLocationCommand(this.engine));
    addCommand(new WlanLocateCommand(this.engine));

    // When the shared instanceCount is non-zero, NavStatus.count becomes its entry value plus one;
    // GpsCommandGroup reads NavStatus.count to decide whether to bump instanceCount.
    if (0 != AbstractService.instanceCount) {
      NavStatus.count = countValue + 1;
    }
  }

}
