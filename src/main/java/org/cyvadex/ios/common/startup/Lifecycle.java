package org.cyvadex.ios.common.startup;

/**
 * Lifecycle specification with {@link #start()}/{@link #stop()} operations.
 */
public interface Lifecycle extends Component {

	/**
	 * Update operation that may wait up to the given timeout.
	 * @see Lifecycle#start()
	 * @see Lifecycle#stop()
	 * @see Lifecycle#isStarted()
	 */
	public void update(long timeout);
	
	/**
	 * @return True means that ops has started successfully.
	 */
	public boolean start();

	/**
	 * Stops the component.
	 */
	public void stop();
	
	/** Indicates items state. */
	public boolean isStarted();

	/** Same as {@link #isStarted()}. */
	default boolean isActive() { return isStarted(); }
	
}
