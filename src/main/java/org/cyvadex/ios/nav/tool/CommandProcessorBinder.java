package org.cyvadex.ios.nav.tool;

import org.apache.log4j.Logger;
import org.app.nav.GpsCommandGroup;
import org.app.nav.LoggingNavSink;
import org.app.nav.NavMotionCommands;
import org.app.nav.NavigationEngine;
import org.app.nav.NavSessionCommands;
import org.app.nav.NavigationService;
import org.app.nav.NavigationEngineImpl;
import org.app.nav.SampleLogSink;
import org.app.nav.PositionSink;
import org.app.nav.NavRouteCommands;
import org.app.nav.NavSensorCommands;
import org.app.nav.TransferLogSink;
import org.app.nav.WlanCommandGroup;
import org.cyvadex.ios.common.CommandRegistry;
import org.cyvadex.ios.common.CommandServer;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Binds the command groups to the command processor: starts the shell server (CommandServer, on the port of its
 * setting) and registers each group whose engine is running (navigation service, remote converter, position logger,
 * log sinks). The groups made without a name are named by their class (the processor keys the groups by name).
 */
public class CommandProcessorBinder extends AbstractService {

	public static final Logger log = Logger.getLogger(CommandProcessorBinder.class);

	public CommandServer processor;

	@Override
	public boolean doInitialize() {
		try {
			processor = new CommandServer();
		} catch (NumberFormatException e) {
			log.error(CommandServer.class.getName(), e);
			return false;
		}
		final NavigationEngine engine = (NavigationEngine) RegistryHub.find(NavigationEngine.class);
		if (engine instanceof NavigationEngineImpl)
			processor.register(new GpsCommandGroup((NavigationEngineImpl) engine));
		final NavigationService converter = (NavigationService) RegistryHub.find(NavigationService.class);
		if (converter != null)
			processor.register(new WlanCommandGroup() {
				{
					registryName = WlanCommandGroup.class.getName();
					engine = converter;
				}
			});
		final SampleLogSink positions = (SampleLogSink) RegistryHub.find(SampleLogSink.class);
		if (positions != null)
			processor.register(new NavMotionCommands() {
				{
					registryName = NavMotionCommands.class.getName();
					context = positions;
				}
			});
		final TransferLogSink transfers = (TransferLogSink) RegistryHub.find(TransferLogSink.class);
		if (transfers != null)
			processor.register(new NavRouteCommands() {
				{
					registryName = NavRouteCommands.class.getName();
					context = transfers;
				}
			});
		final PositionSink sink = (PositionSink) RegistryHub.find(PositionSink.class);
		if (sink != null)
			processor.register(new NavSensorCommands() {
				{
					registryName = NavSensorCommands.class.getName();
					context = sink;
				}
			});
		final LoggingNavSink logs = (LoggingNavSink) RegistryHub.find(LoggingNavSink.class);
		if (logs != null)
			processor.register(new NavSessionCommands(logs));
		return processor.isOk() && processor.start() && super.doInitialize();
	}

	@Override
	public void doShutdown() {
		if (processor != null) {
			processor.stop();
			processor.shutdown();
			processor = null;
		}
		super.doShutdown();
	}
}
