package org.cyvadex.ios.common;

public interface Handle extends Session2{
	
	/**
	 * returns underlying <code>IndexedNode</code> instance
	 * 
	 * @return an instance of <code>IndexedNode</code>
	 */
	public IndexedNode getSession();
	
	/**
	 * Closes this handle
	 */
	public void close();

}
