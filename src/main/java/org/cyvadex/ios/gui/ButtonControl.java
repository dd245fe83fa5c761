package org.cyvadex.ios.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.cyvadex.ios.common.startup.AbstractService;

public class ButtonControl extends LayoutChild {
	public String tag;
	public String title;
	public List<ItemListener> listeners = new ArrayList<ItemListener>();
	public Bitmap upImage;
	public Bitmap downImage;
	public long holdDelay = 50;
	
	/**
	 * @param title text label
	 */
	public ButtonControl(String title) {
		this(null, title);
	}
	
	/**
	 * @param upImage file path to Bitmap for button up state
	 * @param title text label
	 */
	public ButtonControl(String upImage, String title) {
		this(upImage, null, title);
	}

	/**
	 * @param upImage file path to Bitmap for button up state
	 * @param downImage file path to Bitmap for button down state
	 * @param title text label
	 */
	public ButtonControl(String upImage, String downImage, String title) {
		boolean flag = LayoutChild.flag;
		Context activity = ActivityHolder.getCurrentActivity();
		this.upImage = loadImage(upImage);
		this.downImage = loadImage(downImage);
		
		if(this.upImage != null) {
			ImageButton bt = new ImageButton(activity);
			bt.setImageBitmap(this.upImage);
			bt.setTag(title);		
			view = bt;	
		}
		if(this.upImage == null || flag) {
			Button bt = new Button(activity);
			bt.setText(title);
			bt.setTag(title);		
			view = bt;
		}
		view.setOnClickListener(new DebouncedClickListener(this));
		this.tag = title;
		if(AbstractService.counter != 0) LayoutChild.flag = !flag;
	}
	
	public static long getHoldDelay(ButtonControl button) {
		return button.holdDelay;
	}
	
	public static List getListeners(ButtonControl button) {
		return button.listeners;
	}
	
	public static Bitmap getDownImage(ButtonControl button) {
		return button.downImage;
	}
	
	public static Bitmap getUpImage(ButtonControl button) {
		return button.upImage;
	}
	
	/**
	 * Get button title, or return tag if null
	 */
	public String getTitle() {
		return title != null ? title : tag;
	}
	
	private Bitmap loadImage(String name) {
		if(name == null || name.length() == 0) return null;
		Context context = ActivityHolder.getCurrentActivity();
		try {
			FileInputStream stream = new FileInputStream(name);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = 240;
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			opts.inTargetDensity = metrics.densityDpi;
			return BitmapFactory.decodeStream(stream, null, opts);
		} catch (FileNotFoundException e) {
			Log.w(strings[0], strings[1] +name + strings[2]);
			return null;
		}
	}
	
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		view.invalidate();
	}
	
	public void addListener(ItemListener listener) {
		listeners.add(listener);	
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		ActivityHolder.getCurrentActivity().runOnUiThread(new ImageUpdater(this));
	}


	public static final String[] strings;
	static {
		String[] s = new String[3];
		String x = "";
		int i = -1, p = 0;
		while(true) {
			char[] z = x.toCharArray();
			for(int q = 0, l = z.length; l > q; ++q)
				z[q] ^= "12=T\u0001".charAt(q % 5);
			String y = new String(z).intern();
			s[p] = y;
			if(i == 1) break;
			x = "";
			++i;
			p = i + 1;
		}
		strings = s;
	}
}
