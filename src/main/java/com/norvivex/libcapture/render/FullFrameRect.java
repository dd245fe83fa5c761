package com.norvivex.libcapture.render;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
	private static final float[] RECT = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	private static final float[] RECT_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
	private static final FloatBuffer RECT_BUF = floatBuffer(RECT);
	private static final FloatBuffer RECT_TEX_BUF = floatBuffer(RECT_TEX);
	private static final float[] IDENTITY = new float[16];

	static {
		Matrix.setIdentityM(IDENTITY, 0);
	}

	private Texture2dProgram mProgram;

	public FullFrameRect(Texture2dProgram program) {
		mProgram = program;
	}

	/** Releases the program; with doEglCleanup the GL objects are deleted too. */
	public void release(boolean doEglCleanup) {
		if (mProgram != null) {
			if (doEglCleanup)
				mProgram.release();
			mProgram = null;
		}
	}

	public Texture2dProgram getProgram() {
		return mProgram;
	}

	/** The old program is released; the new one must belong to the same EGL context. */
	public void changeProgram(Texture2dProgram program) {
		mProgram.release();
		mProgram = program;
	}

	public int createTextureObject() {
		return mProgram.createTextureObject();
	}

	public void drawFrame(int textureId, float[] texMatrix) {
		mProgram.draw(IDENTITY, RECT_BUF, 0, 4, 2, 8, texMatrix, RECT_TEX_BUF, textureId, 8);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}
}
