package org.cyvadex.ios.nav.api.control;

/** 
 * Locator pipe-line contract.
 */
public interface LocatorControl extends ApplicationControl {
	
	/**
	 * Gets application status.
	 */
	@Override
	public int getStatusCode();

	/** Gets a status message */
	@Override
	public String getStatusMessage(final int status);
	
	/**
	 * Gets status of the named service.
	 */
	public int getStatus(final String serviceName);

	/** Gets a status message of the named service */
	public String getStatusMessage(final String serviceName,final int status);
	
	/**
	 * Starts application.
	 */
	@Override
	public boolean start();

	/**
	 * Starts application service.
	 */
	public boolean start(final String serviceName);

	/**
	 * Pauses application.
	 */
	@Override
	public boolean pause();

	/**
	 * Pauses application service.
	 */
	public boolean pause(final String serviceName);
	
	/**
	 * Resumes application.
	 */
	@Override
	public boolean resume();

	/**
	 * Resumes application service.
	 */
	public boolean resume(final String serviceName);
	
	/**
	 * Stops application.
	 */
	@Override
	public boolean stop();			

	/**
	 * Stops application service.
	 */
	public boolean stop(final String serviceName);
	

}
