package com.norvivex.libcapture.recordmc;

/**
 * ITU-T G.711 A-law and mu-law encoding of 16-bit linear PCM samples.
 */
public class G711 {
	private static final int[] SEG_AEND = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
	private static final int[] SEG_UEND = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
	private static final int BIAS = 0x84;
	private static final int CLIP = 8159;

	private static int segment(int value, int[] ends) {
		for (int i = 0; i < ends.length; i++) {
			if (value <= ends[i])
				return i;
		}
		return ends.length;
	}

	public byte linear2alaw(short pcm) {
		int value = pcm >> 3;
		int mask;
		if (value >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			value = -value - 1;
		}
		int seg = segment(value, SEG_AEND);
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int aval = seg << 4;
		aval |= seg < 2 ? (value >> 1) & 0x0F : (value >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	public byte linear2ulaw(short pcm) {
		int value = pcm >> 2;
		int mask;
		if (value < 0) {
			value = -value;
			mask = 0x7F;
		} else {
			mask = 0xFF;
		}
		if (value > CLIP)
			value = CLIP;
		value += BIAS >> 2;
		int seg = segment(value, SEG_UEND);
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int uval = (seg << 4) | ((value >> (seg + 1)) & 0x0F);
		return (byte) (uval ^ mask);
	}
}
