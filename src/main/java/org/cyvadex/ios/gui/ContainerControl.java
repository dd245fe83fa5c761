/*
 * Container control that keeps an ordered list of child controls, shows their views inside a
 * LayoutContainer, and passes them to an optional LayoutBehavior. Children come in through
 * addChild. Under getLock it checks the index and the child, inserts the child and sets its
 * parent. It then registers the child with the layout by constraint and adds the child's view to
 * this container's ViewGroup.
 */
package org.cyvadex.ios.gui;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ContainerControl extends LayoutChild {
	public List<LayoutChild> children = new ArrayList<LayoutChild>();
	public LayoutBehavior layout;
	
	public ContainerControl() {
		super();
		view = new LayoutContainer(this);	
	}
	
	/**
	 * Rejects dialogs, controls that already have a parent and containers that would contain themselves
	 */
	private void validateChild(LayoutChild control) {
		if(control instanceof DialogControl) 
			throw new IllegalArgumentException(strings[1]);
		if(control.getParent() != null)
			throw new IllegalArgumentException(strings[0]);
		// Only a container can form a cycle. Walking up from this container rejects a candidate
		// that is this container itself or one of its ancestors.
		if(!(control instanceof ContainerControl)) return;
		LayoutChild p = this;
		while (!(p == null)) {
			if(p == control) throw new IllegalArgumentException(strings[2]);
			p = p.getParent();
		}
	}

	public LayoutBehavior getLayout() {
		return layout;
	}

	public LayoutChild addChild(LayoutChild control) throws NullPointerException, IllegalArgumentException {
		return addChild(control, null, -1);
	}
	
	public LayoutChild addChild(LayoutChild control, Object constraint) throws NullPointerException, IllegalArgumentException {
		return addChild(control, constraint, -1);
	}
	
	public LayoutChild addChild(LayoutChild control, Object constraint, int index) throws NullPointerException, IllegalArgumentException {
		boolean flag = LayoutChild.flag;
		synchronized(getLock()) {
			// Adding a child that is already present does nothing and returns it, so
			// validateChild's parent check never runs for it.
			if(children.contains(control)) return control;
			// The index may be -1, meaning append, or from 0 to size. For example, with 3 children
			// 0 to 3 insert and 4 throws.
			if(index > children.size() || index < -1) throw new IllegalArgumentException(strings[3]);
			validateChild(control);
			if(index == -1) {
				children.add(control);
				if(flag) children.add(index, control);
			} else {
				children.add(index, control);
			}
			control.setParent(this);
			if(layout != null) {
				if(layout instanceof TaggedLayoutBehavior) {
					((TaggedLayoutBehavior)layout).assignChild(control, constraint);
					if(flag && constraint instanceof String) layout.setChild((String)constraint, control);
				} else if(constraint instanceof String) {
					layout.setChild((String)constraint, control);
				}
			}
			// A child whose view has not been created yet is only recorded in the model.
			if(control.view != null) {
				((ViewGroup)view).addView(control.view);
			}
		}
		return control;
	}

	public void setLayout(LayoutBehavior layout) {
		this.layout = layout;
	}
	
	public LayoutChild[] getChildren() {
		LayoutChild[] res = new LayoutChild[children.size()];
		return children.toArray(res);
	}


	public static final String[] strings;
	static {
		String[] s = new String[4];
		String x = "";
		int i = -1, p = 0;
		while(true) {
			char[] z = x.toCharArray();
			for(int q = 0, l = z.length; l > q; ++q)
				z[q] ^= "7=CV\"".charAt(q % 5);
			String y = new String(z).intern();
			s[p] = y;
			if(i == 2) break;
			x = "";
			++i;
			p = i + 1;
		}
		strings = s;
	}
}
