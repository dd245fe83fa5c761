package org.cyvadex.ios.common.conf;

/** Checkable component state indication.
 * */
public interface Checkable {
	
	/** Indication of a ready component.
	 * @return <tt>true</tt> if the component is ready to operate.*/
	boolean isReady();

}
