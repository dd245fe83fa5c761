package org.cyvadex.ios.common.startup;

import java.util.ArrayList;
import java.util.List;

/**
 * A device library that, once its devices are scanned, starts its components: the name matchers first (each is
 * asked about the name of every component), then each task in order; a task that does not initialize stops the
 * start and the tasks started so far are stopped again.
 */
public abstract class AbstractComponentLibrary extends AbstractDeviceLibrary {

	public List<NameMatcher> handlers = new ArrayList<NameMatcher>();
	public List<Component> tasks = new ArrayList<Component>();

	/** The components of the library, in start order. */
	public abstract List<Component> createTasks();

	/** The name matchers of the library (none here). */
	public List<NameMatcher> createHandlers() {
		return new ArrayList<NameMatcher>();
	}

	@Override
	public boolean startCore() {
		if (!super.startCore()) {
			return false;
		}
		handlers = createHandlers();
		for (NameMatcher handler : handlers) {
			handler.isOk();
		}
		List<Component> all = createTasks();
		tasks = new ArrayList<Component>();
		for (Component task : all) {
			String name = task instanceof NamedComponent ? ((NamedComponent) task).getName() : task.getClass().getName();
			for (NameMatcher handler : handlers) {
				handler.matches(name);
			}
			tasks.add(task);
			if (!task.isOk() || (task instanceof Lifecycle && !((Lifecycle) task).start())) {
				logger.error(task.getClass().getName() + " " + task.getStatus());
				stopCore();
				return false;
			}
		}
		return true;
	}

	@Override
	public void stopCore() {
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Component task = tasks.get(i);
			if (task instanceof Lifecycle) {
				((Lifecycle) task).stop();
			}
			task.shutdown();
		}
		tasks.clear();
		for (NameMatcher handler : handlers) {
			handler.shutdown();
		}
		handlers.clear();
		super.stopCore();
	}
}
