/*
 * Registers four sensor-input commands, each given the PositionSink that the context field holds
 * at registration time.
 */
package org.app.nav;

public class NavSensorCommands extends org.cyvadex.ios.common.CommandRegistry {
    public PositionSink context;

    @Override
    public void registerCommands() {
        addCommand(new AcceptWlanCommand(context));
        addCommand(new AcceptGpsCommand(context));
        addCommand(new AcceptSampleCommand(context));
        addCommand(new AcceptTransitionCommand(context));
    }

    protected NavSensorCommands() {
        super(null);
    }

}
