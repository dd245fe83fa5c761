/*
 * Registers four motion-logging commands, each built with the SampleLogSink that the context field
 * holds when registerCommands runs.
 */
package org.app.nav;

public class NavMotionCommands extends org.cyvadex.ios.common.CommandRegistry {
    public static int counter;
    public SampleLogSink context;

    @Override
    public void registerCommands() {
        addCommand(new AssociateWlanCommand(context));
        addCommand(new GpsLogCommand(context));
        addCommand(new TransitionLogCommand(context));
        addCommand(new AddDataCommand(context));
    }

    protected NavMotionCommands() {
        super(null);
    }

}
