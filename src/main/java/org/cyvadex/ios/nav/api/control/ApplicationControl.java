package org.cyvadex.ios.nav.api.control;

/**
 * Application control contract.
 */
public interface ApplicationControl extends BaseApplicationControl {

	/**
	 * Gets application status.
	 */
	public int getStatusCode();

	/** Gets a status message */
	public String getStatusMessage(final int status);
	
	/**
	 * Starts application.
	 */
	public boolean start();

	/**
	 * Pauses application.
	 */
	public boolean pause();

	/**
	 * Resumes application.
	 */
	public boolean resume();
	
	/**
	 * Stops application.
	 */
	public boolean stop();			
}
