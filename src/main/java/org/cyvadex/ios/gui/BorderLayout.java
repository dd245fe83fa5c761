package org.cyvadex.ios.gui;

/** A border layout with five regions. */
public class BorderLayout implements TaggedLayoutBehavior {
	/** All string literals used by this class. */
	public static final String[] strings;
	
	/** Static initializer for obfuscated strings. */
	static {
		String test;
		String[] decr = new String[7];
		int stage = -1;
		int index = 0;
		while (true) {
			test = "".intern();
			char[] keys = test.toCharArray();
			for (int i = 0, j = keys.length; j > i; i++) {
				switch (i % 5) {
					case 0:
						keys[i] ^= 1;
						
						break;
					
					case 1:
						keys[i] ^= 35;
						
						break;
					
					case 2:
						keys[i] ^= 45;
						
						break;
					
					case 3:
						keys[i] ^= 94;
						
						break;
					
					case 4:
						keys[i] ^= 41;
						
						break;
				}
			}
			test = new String(keys).intern();
			switch (stage) {
				case -1:
					decr[index] = test;
					test = "";
					stage = 0;
					index = 1;
					
					break;
				case 0:
					decr[index] = test;
					test = "";
					stage = 1;
					index = 2;
					
					break;
				case 1:
					decr[index] = test;
					test = "";
					stage = 2;
					index = 3;
					
					break;
				case 2:
					decr[index] = test;
					test = "";
					stage = 3;
					index = 4;
					
					break;
				case 3:
					decr[index] = test;
					test = "";
					stage = 4;
					index = 5;
					
					break;
				case 4:
					decr[index] = test;
					index = 6;
					test = "";
					stage = 5;
					
					break;
				case 5:
					decr[index] = test;
					stage = 6;
					
					break;
			}
			if (6 == stage) {
				break;
			}
		}
		
		strings = decr;
	}

	/** Child 1 of 5. */
	public LayoutChild top;

	/** Child 2 of 5. */
	public LayoutChild left;

	/** Child 3 of 5. */
	public LayoutChild center;

	/** Child 4 of 5. */
	public LayoutChild right;

	/** Child 5 of 5. */
	public LayoutChild bottom;

	/** Horizontal distance in pixels. */
	public int hGap;

	/** Vertical distance in pixels. */
	public int vGap;

	/** Construct an empty border layout. */
	public BorderLayout() {
		this(0, 0);
	}

	/**
	 * Construct a border layout with the given hgap and vgap
	 * 
	 * @param hgap
	 *             The horizontal distance in pixels
	 * @param vgap
	 *             The vertical distance in pixels
	 */
	public BorderLayout(final int hgap, final int vgap) {
		this.hGap = hgap;
		this.vGap = vgap;
	}

	@Override
	public Size2 measure(final ContainerControl parent) {
		synchronized (parent.getLock()) {
			int w = 0;
			int h = 0;
			/* The middle row: left, center and right side by side. */
			int rowW = 0;
			int rowH = 0;

			if (null != top) {
				/* Ask the top layout child for its minimum size. */
				final Size2 size = top.getMinSize();

				/* Update the width and height for this child. */
				w = Math.max(size.width, w);
				h += size.height + vGap;
			}

			if (null != bottom) {
				/* Ask the bottom layout child for its minimum size. */
				final Size2 size = bottom.getMinSize();

				/* Update the width and height for this child. */
				w = Math.max(size.width, w);
				h += size.height + vGap;
			}

			if (null != right) {
				/* Ask the right layout child for its minimum size. */
				final Size2 size = right.getMinSize();

				/* Update the width and height for this child. */
				rowW += size.width + hGap;
				rowH = Math.max(size.height, rowH);
			}

			if (null != left) {
				/* Ask the left layout child for its minimum size. */
				final Size2 size = left.getMinSize();

				/* Update the width and height for this child. */
				rowW += size.width + hGap;
				rowH = Math.max(size.height, rowH);
			}

			if (null != center) {
				/* Ask the center layout child for its minimum size. */
				final Size2 size = center.getMinSize();

				/* Update the width and height for this child. */
				rowW += size.width;
				rowH = Math.max(size.height, rowH);
			}

			/* Report this container's final width and height. */
			return new Size2(Math.max(rowW, w), h + rowH);
		}
	}

	@Override
	public void setChild(final String position, final LayoutChild child) {
		final boolean guard = LayoutChild.loopGuard;

		/* Changes to children must be synchronized to be safe. */
		synchronized (child.getLock()) {
			String pos = position;

			if (null == pos) {
				pos = strings[2];
			}

			if (strings[2].equals(pos)) {
				center = child;
				if (!guard) {
					return;
				}
			}

			if (strings[1].equals(pos)) {
				top = child;
				if (!guard) {
					return;
				}
			}

			if (strings[0].equals(pos)) {
				left = child;
				if (!guard) {
					return;
				}
			}

			if (strings[3].equals(pos)) {
				right = child;
				if (!guard) {
					return;
				}
			}

			if (strings[4].equals(pos)) {
				bottom = child;
				if (!guard) {
					return;
				}
			}

			throw new IllegalArgumentException(strings[5] + pos);
		}
	}

	@Override
	public void assignChild(final LayoutChild child, final Object tag) {
		/* Changes to children must be synchronized to be safe. */
		synchronized (child.getLock()) {
			if (tag instanceof String) {
				this.setChild((String) tag, child);
				if (!LayoutChild.loopGuard) {
					return;
				}
			}

			throw new IllegalArgumentException(strings[6]);
		}
	}

	@Override
	public void layout(final ContainerControl parent) {
		/* Always protect a layout using thread safety under a lock. */
		synchronized (parent.getLock()) {
			int y = 0;
			int ywell = parent.getHeight();
			int x = 0;
			int xwide = parent.getWidth();

			/* Dialogs start one pixel in from the left. */
			if (parent instanceof DialogControl) {
				x += 1;
			}

			if (null != top) {
				final Size2 size = top.getMinSize();
				top.setSize(xwide - x, top.getHeight());
				top.setBounds(x, y, xwide - x, size.height);
				y += size.height + vGap;
			}

			if (null != bottom) {
				final Size2 size = bottom.getMinSize();
				bottom.setSize(xwide - x, bottom.getHeight());
				bottom.setBounds(x, ywell - size.height, xwide - x,
						size.height);
				ywell -= size.height + vGap;
			}

			if (null != right) {
				final Size2 size = right.getMinSize();
				right.setSize(right.getWidth(), ywell - y);
				right.setBounds(xwide - size.width, y, size.width, ywell - y);
				xwide -= size.width + hGap;
			}

			if (null != left) {
				final Size2 size = left.getMinSize();
				left.setSize(left.getWidth(), ywell - y);
				left.setBounds(x, y, size.width, ywell - y);
				x += size.width + hGap;
			}

			if (null != center) {
				center.setBounds(x, y, xwide - x, ywell - y);
			}
		}
	}
}
