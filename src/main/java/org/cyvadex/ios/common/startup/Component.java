package org.cyvadex.ios.common.startup;

/** Component that can be held in a {@link ComponentList}. */
public interface Component {

	/** Returns result of last operation called on this component. */
	public boolean isOk();
	
	
	/** 
	 * Shuts the component down.
	 */
	public void shutdown();

   /**
    * Components can behave differently based on enabled state.
    */
   public boolean isEnabled();

   /** 
    * Identifier used on attempt to remove components from a {@link ComponentList}. 
    */
   public long getComponentId();

	/**
	 * Gives output of the last operation executed on this component.
	 */
	public String getStatus();

	/** Same as {@link #isOk()}: initializes the component. */
	default boolean initialize() { return isOk(); }

	/** Same as {@link #isEnabled()}. */
	default boolean isInitialized() { return isEnabled(); }

	/** Same as {@link #getComponentId()}. */
	default long getTime() { return getComponentId(); }
	
}
