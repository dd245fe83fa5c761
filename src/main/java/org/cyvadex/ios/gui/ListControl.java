/*
 * Single-choice list control: a ListView with a RadioAdapter built over this control, a list of
 * item strings, a stored selected index, and ChangeListeners that notifyChanged calls.
 */
package org.cyvadex.ios.gui;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.os.android.ActivityHolder;

public class ListControl extends LayoutChild implements ViewMarker {
	public List<String> items = new ArrayList<String>();
	public List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	public ListView listView;
	/**
	 * Index into items of the current selection; it is 0 until set.
	 */
	public int selectedIndex;
	
	public ListControl() {
		Context activity = ActivityHolder.getCurrentActivity();
		listView = new ListView(activity);	
	
		RadioAdapter listAdapter = new RadioAdapter(this, activity);
		listView.setAdapter(listAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		view = listView;
	}
	
	public static List getItems(ListControl control) {
		return control.items;
	}
	
	public static void setSelectedIndex(ListControl control, int selectedIndex) {
		control.selectedIndex = selectedIndex;
	}
	
	public static ListView getListView(ListControl control) {
		return control.listView;
	}
	
	public static int getSelectedIndex(ListControl control) {
		return control.selectedIndex;
	}
	
	public void clearItems() {
		items.clear();
	}
	
	public void addItem(String item) {
		items.add(item);
	}
	
	public void notifyChanged(ChangeEvent event) {
		boolean flag = LayoutChild.flag;
		int i = 0;
		if(flag || i < listeners.size()) {
			// Calls each listener in the order it was added, all with the same event.
			do {
				ChangeListener cl = listeners.get(i);
				cl.onChange(event);
			} while(++i < listeners.size());
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException when selectedIndex lies outside items, for example the
	 * default 0 on an empty list.
	 */
	public String getSelectedItem() {
		return items.get(selectedIndex);
	}	
}
