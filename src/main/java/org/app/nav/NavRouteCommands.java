/*
 * Registers five route commands, each built with the TransferLogSink that context holds when
 * registerCommands runs, so it must be set first.
 */
package org.app.nav;

public class NavRouteCommands extends org.cyvadex.ios.common.CommandRegistry {
    public TransferLogSink context;

    @Override
    public void registerCommands() {
        addCommand(new UpdateCommand(context));
        addCommand(new HexDataCommand(context));
        addCommand(new LinkCommand(context));
        addCommand(new SetPositionCommand(context));
        addCommand(new RelocateCommand(context));
    }

    protected NavRouteCommands() {
        super(null);
    }

}
