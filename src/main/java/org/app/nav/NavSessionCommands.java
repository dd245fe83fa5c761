/*
 * Registers five session commands for a named component, which must also be a NavLogSink or the
 * constructor's cast throws a ClassCastException.
 */
package org.app.nav;

public class NavSessionCommands extends org.cyvadex.ios.common.CommandRegistry {
    public NavLogSink owner;

    public NavSessionCommands(org.cyvadex.ios.common.startup.NamedComponent c) {
        super(c.getName());
        owner = (NavLogSink) c;
    }

    @Override
    public void registerCommands() {
        addCommand(new StoreCommand(owner));
        addCommand(new HexLogCommand(owner));
        addCommand(new DumpCommand(owner));
        addCommand(new PositionLogCommand(owner));
        addCommand(new SetTargetCommand(owner));
    }

}
