package org.cyvadex.ios.gui;

/** A color with ARGB components, and some predefined colors. */
public class Color {
	/** The suffix appended by toString(). */
	public static final String suffix;
	
	/** Static initializer for the obfuscated string. */
	static {
		char[] keys = "".toCharArray();
		for (int i = 0, j = keys.length; j > i; i++) {
			switch (i % 5) {
				case 0:
					keys[i] ^= 83;
					
					break;
				
				case 1:
					keys[i] ^= 83;
					
					break;
				
				case 2:
					keys[i] ^= 27;
					
					break;
				
				case 3:
					keys[i] ^= 22;
					
					break;
				
				case 4:
					keys[i] ^= 35;
					
					break;
			}
		}
		suffix = new String(keys).intern();
	}
	
	/** Color: red. */
	public static final Color RED = new Color(255, 0, 0);

	/** Color: white. */
	public static final Color WHITE = new Color(255, 255, 255);

	/** Color: blue. */
	public static final Color BLUE = new Color(0, 0, 255);

	/** Color: green. */
	public static final Color GREEN = new Color(0, 255, 0);

	/** Color: black. */
	public static final Color BLACK = new Color(0, 0, 0);

	/** Color: gray. */
	public static final Color GRAY = new Color(128, 128, 128);

	/** Color: cyan. */
	public static final Color CYAN = new Color(0, 255, 255);

	/** Color: dark gray. */
	public static final Color DARK_GRAY = new Color(64, 64, 64);

	/** Color: light gray. */
	public static final Color LIGHT_GRAY = new Color(192, 192, 192);

	/** Color: pink. */
	public static final Color PINK = new Color(255, 175, 175);

	/** Color: orange. */
	public static final Color ORANGE = new Color(255, 200, 0);

	/** Color: yellow. */
	public static final Color YELLOW = new Color(255, 255, 0);

	/** Color: magenta. */
	public static final Color MAGENTA = new Color(255, 0, 255);

	/** A repeated constant. */
	public static final Color RED_ALT = new Color(255, 0, 0);

	/** A repeated constant. */
	public static final Color WHITE_ALT = new Color(255, 255, 255);

	/** A repeated constant. */
	public static final Color BLUE_ALT = new Color(0, 0, 255);

	/** A repeated constant. */
	public static final Color GREEN_ALT = new Color(0, 255, 0);

	/** A repeated constant. */
	public static final Color BLACK_ALT = new Color(0, 0, 0);

	/** A repeated constant. */
	public static final Color GRAY_ALT = new Color(128, 128, 128);

	/** A repeated constant. */
	public static final Color CYAN_ALT = new Color(0, 255, 255);

	/** A repeated constant. */
	public static final Color DARK_GRAY_ALT = new Color(64, 64, 64);

	/** A repeated constant. */
	public static final Color LIGHT_GRAY_ALT = new Color(192, 192, 192);

	/** A repeated constant. */
	public static final Color PINK_ALT = new Color(255, 175, 175);

	/** A repeated constant. */
	public static final Color ORANGE_ALT = new Color(255, 200, 0);

	/** A repeated constant. */
	public static final Color YELLOW_ALT = new Color(255, 255, 0);

	/** A repeated constant. */
	public static final Color MAGENTA_ALT = new Color(255, 0, 255);

	/** ARGB representation of the color. */
	public int packed = 0;

	/** Alpha portion of the color. */
	public int alpha = 255;

	/** Red portion of the color. */
	public int red;

	/** Green portion of the color. */
	public int green;

	/** Blue portion of the color. */
	public int blue;

	/**
	 * Constructor for Color, alpha defaults to full.
	 * 
	 * @param r
	 *          Integer value of the red component of RGB color
	 * @param g
	 *          Integer value of the green component of RGB color
	 * @param b
	 *          Integer value of the blue component of RGB color
	 */
	public Color(final int r, final int g, final int b) {
		this(r, g, b, 255);
	}

	/**
	 * Constructor for Color.
	 * 
	 * @param r
	 *          Integer value of the red component of RGB color
	 * @param g
	 *          Integer value of the green component of RGB color
	 * @param b
	 *          Integer value of the blue component of RGB color
	 * @param a
	 *          Integer value of the alpha component of RGB color
	 */
	public Color(final int r, final int g, final int b, final int a) {
		/* Copy arguments. */
		alpha = a;
		red = r;
		green = g;
		blue = b;

		/* Pack the components as ARGB. */
		packed = ((b & 0xFF) << 0) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16)
				| ((a & 0xFF) << 24);
	}

	/**
	 * Accessor method for the packed member data of this class' instances.
	 * 
	 * @return The packed member data property associated with this instance
	 */
	public int getPacked() {
		return packed;
	}

	@Override
	public String toString() {
		return "" + alpha + "" + red + "" + green + "" + blue + Color.suffix;
	}
}
