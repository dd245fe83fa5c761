package org.cyvadex.ios.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Layout of the library's controls on Android views: a border layout's measure and pass, a child's bounds, and the
 * measure of a container without a layout. The region names are hidden (empty) strings: a child added with "" is the
 * center, the other regions are set on the layout's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

	private Activity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHolder.currentActivity = activity;
	}

	@After
	public void stop() {
		ActivityHolder.currentActivity = null;
	}

	@Test
	public void borderLayoutMeasuresTheMiddleRowBetweenTopAndBottom() {
		ContainerControl parent = new ContainerControl();
		BorderLayout layout = new BorderLayout(2, 3);
		layout.top = child(70, 10);
		layout.bottom = child(60, 5);
		layout.left = child(20, 30);
		layout.center = child(50, 40);
		layout.right = child(10, 35);
		Size2 size = layout.measure(parent);
		assertEquals(20 + 2 + 50 + 2 + 10, size.width);
		assertEquals(10 + 3 + 40 + 3 + 5, size.height);
		// laid out at that size, the center gets just its own minimum size
		parent.setSize(size.width, size.height);
		layout.layout(parent);
		assertEquals(50, layout.center.width);
		assertEquals(40, layout.center.height);
	}

	@Test
	public void boundsRunFromTheCornerToTheFarCorner() {
		LayoutChild child = child(30, 40);
		child.setBounds(10, 20, 30, 40);
		assertEquals(new IntBounds(10, 20, 40, 60), child.getBounds());
		// the container lays a child's view out on its bounds
		ContainerControl parent = new ContainerControl();
		BorderLayout layout = new BorderLayout();
		parent.setLayout(layout);
		layout.left = child(20, 10);
		LayoutChild center = new LayoutChild();
		center.view = new View(activity);
		parent.addChild(center, "");
		measure(parent, 100, 50);
		parent.view.layout(0, 0, 100, 50);
		assertEquals(20, center.view.getLeft());
		assertEquals(100, center.view.getRight());
		assertEquals(50, center.view.getBottom());
	}

	@Test
	public void aContainerWithoutALayoutTakesTheSizeOffered() {
		ContainerControl plain = new ContainerControl();
		measure(plain, 200, 100);
		assertEquals(200, plain.view.getMeasuredWidth());
		assertEquals(100, plain.view.getMeasuredHeight());
	}

	@Test
	public void aContainerWithTheNullLayoutTakesTheSizeOffered() {
		ContainerControl still = new ContainerControl();
		still.setLayout(new NullLayoutBehavior());
		measure(still, 200, 100);
		assertEquals(200, still.view.getMeasuredWidth());
		assertEquals(100, still.view.getMeasuredHeight());
	}

	private static LayoutChild child(int width, int height) {
		LayoutChild child = new LayoutChild();
		child.prefSize = new Size2(width, height);
		child.setSize(width, height);
		return child;
	}

	private static void measure(ContainerControl container, int width, int height) {
		container.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}
}
