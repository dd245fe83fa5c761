package org.cyvadex.ios.nav.ref.locator.reloading;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;

/**
 * A simple iterator interface to the entries of the handler. Can be used
 * to get all possible cube file objects or entries, respective to the
 * setting of the handler. Note that this only goes through the 
 * respective directory of the file.
 * @see org.cyvadex.ios.nav.ref.locator.reloading.TiledContentHandler
 */

public class EntryIterator {
	
	public final TiledContentHandler handler;
	
	public int index = 0;
	public String[] fileNames;
	
	public Object current = null;
	
	public boolean returnEntries = false;
	
	public EntryIterator(TiledContentHandler handler) {
		this.handler = handler;
		// only one option for scanning is allowed
		if(handler.jarFile == null) { // scan files in the directory rather than entries in the jar
			handler.currentDir = new File(handler.cacheDir);
			fileNames = handler.currentDir.list();
		}
		else if(TiledContentHandler.getEntries() == null) {
			// scan the jar entries once and keep them for later iterators
			Enumeration<JarEntry> e = handler.jarFile.entries();
			int count = 0;
			TiledContentHandler.setEntries(new JarEntry[handler.jarFile.size()]);
			while(e.hasMoreElements()) {
				TiledContentHandler.getEntries()[count++] = e.nextElement();
			}
		}
	}
	
	public EntryIterator(TiledContentHandler handler, boolean returnEntries) {
		this.handler = handler;
		this.returnEntries = returnEntries;
		// only one option for scanning is allowed
		if(handler.jarFile == null) { // scan files in the directory rather than entries in the jar
			handler.currentDir = new File(handler.cacheDir);
			fileNames = handler.currentDir.list();
		}
		else if(TiledContentHandler.getEntries() == null) {
			// scan the jar entries once and keep them for later iterators
			Enumeration<JarEntry> e = handler.jarFile.entries();
			int count = 0;
			TiledContentHandler.setEntries(new JarEntry[handler.jarFile.size()]);
			while(e.hasMoreElements()) {
				TiledContentHandler.getEntries()[count++] = e.nextElement();
			}
		}
	}
	
	public boolean hasNext() {
		if(handler.jarFile == null) { // check next file in the specified directory
			return !(index >= fileNames.length || fileNames.length == 0);
		}
		return !(index >= TiledContentHandler.getEntries().length || TiledContentHandler.getEntries().length == 0);
	}
	
	public Object next() {
		if(handler.jarFile != null) { // check next cube file in the jar path
			while(true) {
				if(!hasNext()) { // abort, the iterator is out of bounds now
					return null;
				}
				JarEntry jarEntry = TiledContentHandler.getEntries()[index++];				
				if(jarEntry.getName().length() > handler.jarPath.length() 
				   && jarEntry.getName().startsWith(handler.jarPath)) { // entry is in jarPath, return it
					if(returnEntries) {
						current = jarEntry;
						return current;
					}
					current = handler.loadObject(null, jarEntry);	
					return current;
				}
			}
		}		
		if(!hasNext()) { // abort, the iterator is out of bounds now
			return null;
		}
		if(returnEntries) {
			current = fileNames[index++];
			return current;
		}
		current = handler.loadObject(fileNames[index++]);
		return current;
	}
}
