package com.prisaza.dm.android.mapsdk.utils;

import androidx.annotation.AnyThread;
import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.util.Arrays;

/**
 * RGBA color with float components, normally in [0..1]. The alpha component is read from the last
 * array slot.
 */
@AnyThread
public class UIColor{

    /**
     * The components of this color in this order: red, green, blue, alpha.
     * The alpha component is always the last one.
     */
    public final @NonNull
    @Size(min = 4, max = 5) float[] mComponents;

    /**
     * Creates a new opaque color with the specified red, green and blue values.
     * The values are not clamped.
     *
     * @return A non-null {@link UIColor}
     * @see #valueOf(float, float, float, float)
     */
    @NonNull public static UIColor valueOf(float r, float g, float b) {
        // Unlike the four-argument factory, r, g and b are not clamped here.
        return new UIColor(r, g, b, 1.0f);
    }

    /**
     * Creates a new color with the specified red, green, blue and alpha values,
     * each clamped to the range [0..1].
     *
     * This method always returns a non-null color.
     *
     * @return A non-null {@link UIColor}
     */
    @NonNull
    public static UIColor valueOf(float r, float g, float b, float a) {
        // For example, (1.5, -0.2, 0.5, 2) becomes (1, 0, 0.5, 1).
        return new UIColor(saturate(r), saturate(g), saturate(b), saturate(a));
    }

    /**
     * Creates a {@link UIColor} instance from a color int. The
     * resulting components span the range [0..1].
     *
     * This method always returns a non-null color.
     *
     * @return A non-null {@link UIColor}
     */
    @NonNull
    public static UIColor valueOf(@ColorInt int color) {
        // Each byte is divided by 255. For example, 0x80FF0000 gives r = 1, g = 0, b = 0 and a =
        // 128/255 ≈ 0.502.
        float r = (float) (red(color)) / 255.0f;
        float g = (float) (green(color)) / 255.0f;
        float b = (float) (blue(color)) / 255.0f;
        float a = (float) (alpha(color)) / 255.0f;
        return new UIColor(r, g, b, a);
    }

    /**
     * Creates a new opaque black color.
     */
    public UIColor() {
        mComponents = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
    }

    /**
     * Creates a new color with the specified red, green, blue and alpha values.
     * The values are stored as given.
     *
     * @param r The red component of the color
     * @param g The green component of the color
     * @param b The blue component of the color
     * @param a The alpha component of the color
     */
    public UIColor(float r, float g, float b, float a) {
        this.mComponents = new float[] { r, g, b, a };
    }

    /**
     * Creates a new color with the specified components.
     *
     * @param components An array of components: red, green, blue, alpha
     */
    public UIColor(@Size(max=4, min=4)final @NonNull float[] components){
        // The array is kept, not copied, so later writes to it by the caller change this color.
        this.mComponents = components;
    }

    /**
     * Packs the first four components of this color into the upper 32 bits
     * of a long.
     *
     * @return A long whose upper 32 bits are in this order: 0xAARRGGBB
     */
    public long pack() {
        return pack(mComponents[0], mComponents[1], mComponents[2], mComponents[3]);
    }

    /**
     * Packs the specified color components, each converted from the range
     * [0.0..1.0] to [0..255], into the upper 32 bits of a long.
     *
     * @param r The red component
     * @param g The green component
     * @param b The blue component
     * @param a The alpha component
     *
     * @return A long whose upper 32 bits are in this order: 0xAARRGGBB
     */
    public static long pack(float r, float g, float b, float a) {
        // Each component is rounded to the nearest byte: 0.5 * 255 + 0.5 = 128. Inputs are not
        // clamped or masked, so a value above 1 spills into the next byte. For example, r = 2
        // gives 510, which sets a bit of the alpha byte. Opaque red (1, 0, 0, 1) packs to
        // 0xFFFF0000 << 32.
        return ((long) ((int) (r * 255.0f + 0.5f) << 16 |
                (int) (a * 255.0f + 0.5f) << 24 |
                (int) (g * 255.0f + 0.5f) <<  8 |
                (int) (b * 255.0f + 0.5f)) & 0xffffffffL) << 32;
    }

    /**
     * Packs the specified opaque color components into the upper 32 bits of a long.
     *
     * @param r The red component
     * @param g The green component
     * @param b The blue component
     *
     * @return A long whose upper 32 bits are in this order: 0xAARRGGBB
     */
    public static long pack(float r, float g, float b) {
        return pack(r, g, b, 1.0f);
    }

    /**
     * Packs the specified 32 bit ARGB color into the upper 32 bits of a long.
     *
     * @param c A 32 bit ARGB color
     *
     * @return A long whose upper 32 bits are in this order: 0xAARRGGBB
     */
    public static long pack(@ColorInt int c) {
        // The mask stops sign extension: 0xFF000000 stays 0x00000000FF000000 before the shift, not
        // 0xFFFFFFFFFF000000.
        return (c & 0xFFFFFFFFL) << 32;
    }

    /**
     * Creates an opaque color int from the specified red, green and blue
     * values in the range 0..255.
     *
     * @param r The red component, in the range [0..255]
     * @param g The green component, in the range [0..255]
     * @param b The blue component, in the range [0..255]
     *
     * @return A color equal to 0xff000000 | (r << 16) | (g << 8) | b
     */
    @ColorInt
    public static int rgb(
            @IntRange(from = 0, to = 255) int r,
            @IntRange(from = 0, to = 255) int g,
            @IntRange(from = 0, to = 255) int b) {
        // r, g and b are not masked. A value above 255 overwrites neighbouring bits.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Creates a packed color by normalizing the specified red, green and blue values
     * between 0..1 to 0..255. The alpha component of the returned color is 255.
     *
     * @param r The red component, in the range [0..1]
     * @param g The green component, in the range [0..1]
     * @param b The blue component, in the range [0..1]
     *
     * @return A packed color of the form 0xff000000 | (r << 16) | (g << 8) | b
     */
    @ColorInt
    public static int rgb(float r, float g, float b) {
        // Same rounding as pack: 1.0 gives 255 and 0.5 gives 128.
        return 0xff000000 | ((int) (r * 255.0f + 0.5f) << 16) |
                ((int) (g * 255.0f + 0.5f) << 8) | (int) (b * 255.0f + 0.5f);
    }

    /**
     * Creates a color int from the specified alpha, red, green
     * and blue values in the range 0..255.
     *
     * @param a The alpha component, in the range [0..255]
     * @param r The red component, in the range [0..255]
     * @param g The green component, in the range [0..255]
     * @param b The blue component, in the range [0..255]
     *
     * @return A color equal to (a << 24) | (r << 16) | (g << 8) | b
     */
    @ColorInt
    public static int argb(
            @IntRange(from = 0, to = 255) int a,
            @IntRange(from = 0, to = 255) int r,
            @IntRange(from = 0, to = 255) int g,
            @IntRange(from = 0, to = 255) int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Creates a packed color by normalizing the specified alpha, red, green
     * and blue values between 0..1 to the range 0..255.
     *
     * @param a The alpha component, in the range [0..1]
     * @param r The red component, in the range [0..1]
     * @param g The green component, in the range [0..1]
     * @param b The blue component, in the range [0..1]
     *
     * @return A packed color 0xAARRGGBB
     */
    @ColorInt
    public static int argb(float a, float r, float g, float b) {
        // Alpha above about 0.5 sets bit 31, so the result is negative as an int.
        return ((int) (a * 255.0f + 0.5f) << 24) | ((int) (r * 255.0f + 0.5f) << 16) |
                ((int) (g * 255.0f + 0.5f) << 8)  | (int) (b * 255.0f + 0.5f);
    }

    /**
     * Returns the value of the specified component of this color.
     *
     * @param component The index of the component.
     *
     * @return The value of the specified component
     */
    public float getComponent(@IntRange(from = 0, to = 4) int component) {
        // Only indices 0 to length - 1 are valid. Other indices throw
        // ArrayIndexOutOfBoundsException.
        return mComponents[component];
    }

    /**
     * Returns the blue component of this color.
     */
    public float blue() {
        return mComponents[2];
    }

    /**
     * Returns the green component of this color.
     */
    public float green() {
        return mComponents[1];
    }

    /**
     * Returns the alpha component of this color.
     */
    public float alpha() {
        // Reads the last slot rather than index 3, so alpha stays correct for any array length.
        return mComponents[mComponents.length - 1];
    }

    /**
     * Returns the red component of this color.
     */
    public float red() {
        return mComponents[0];
    }

    /**
     * Copies this color's components into the specified array. If the array is
     * null, then a copy of the components is allocated. In either case, the
     * array containing the color's components is returned.
     *
     * @param dest The destination array, can be null
     *
     * @return A float array containing the color's components
     */
    @Size(min=4)
    public @NonNull
    float[] getComponents(@Nullable @Size(min=4) float[] dest) {
        // A null dest gets a fresh copy. A shorter dest throws, and a longer one keeps its extra
        // slots unchanged.
        if (dest == null) {
            return Arrays.copyOf(mComponents, mComponents.length);
        } else {
            if (dest.length < mComponents.length) {
                throw new IllegalArgumentException("The specified array's length "
                        + "must be at least " + mComponents.length);
            }
            System.arraycopy(mComponents, 0, dest, 0, mComponents.length);
            return dest;
        }
    }

    /**
     * Returns a copy of the color components array.
     */
    @NonNull
    @Size(min=4, max=4)
    public float[] getComponents() {
        return Arrays.copyOf(mComponents, mComponents.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || UIColor.class != obj.getClass()) {
            return false;
        }

        // Compare the bits so that +0 != -0 and NaN can be
        // equal to itself.
        return Arrays.equals(mComponents, ((UIColor) obj).mComponents);
    }

    @Override
    public int hashCode() {
        // Built from the same Arrays view as equals, so colors that compare equal hash equally.
        return Arrays.hashCode(mComponents) * 31;
    }

    @Override
    public @NonNull String toString() {
        StringBuilder b = new StringBuilder("Color(");
        for (float c : mComponents) {
            b.append(c).append(", ");
        }
        return b.append(')').toString();
    }

    /**
     * Return the alpha component of a color int. This is the same as saying
     * color >>> 24
     *
     * @param color
     *            the color int from which the alpha component is extracted
     * @return the alpha component of the color
     */
    @IntRange(from = 0, to = 255)
    public static int alpha(@ColorInt int color) {
        // The unsigned shift keeps the result in 0..255 even when bit 31 is set. A signed shift of
        // 0x80000000 would give -128.
        return color >>> 24;
    }

    /**
     * Return the red component of a color int. This is the same as saying
     * (color >> 16) & 0xFF
     *
     * @param color
     *            the color int from which the red component is extracted
     * @return the red component of the color
     */
    @IntRange(from = 0, to = 255)
    public static int red(@ColorInt int color) {
        // The mask drops the sign bits that >> copies in from a negative color int.
        return (color >> 16) & 0xFF;
    }

    /**
     * Return the green component of a color int. This is the same as saying
     * (color >> 8) & 0xFF
     *
     * @param color
     *            the color int from which the green component is extracted
     * @return the green component of the color
     */
    @IntRange(from = 0, to = 255)
    public static int green(@ColorInt int color) {
        return (color >> 8) & 0xFF;
    }

    /**
     * Return the blue component of a color int. This is the same as saying
     * color & 0xFF
     *
     * @param color
     *            the color int from which the blue component is extracted
     * @return the blue component of the color
     */
    @IntRange(from = 0, to = 255)
    public static int blue(@ColorInt int color) {
        return color & 0xFF;
    }

    /**
     * Clamps the specified value to the range [0.0..1.0].
     *
     * @param v The value to saturate
     * @return The saturated value of v
     */
    public static float saturate(float v) {
        // NaN fails both comparisons and is returned unchanged.
        return v <= 0.0f ? 0.0f : (v >= 1.0f ? 1.0f : v);
    }
}
