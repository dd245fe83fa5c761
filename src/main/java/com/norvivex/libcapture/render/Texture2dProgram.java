package com.norvivex.libcapture.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.norvivex.libcapture.MLog;

import java.nio.FloatBuffer;

/**
 * A GL program that draws a texture: the camera's external texture as it is, mirrored, in grey,
 * through a 3x3 filter kernel or through custom shaders, or a plain 2D texture.
 */
public class Texture2dProgram {
	public static MLog Log = new MLog("Texture2dProgram", 2);

	public enum ProgramType {
		TEXTURE_2D, TEXTURE_EXT, TEXTURE_EXT_BW, TEXTURE_EXT_FILT, TEXTURE_EXT_FLIP, TEXTURE_EXT_CUSTOM
	}

	public static final int KERNEL_SIZE = 9;

	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";
	private static final String VERTEX_SHADER_FLIP =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vTextureCoord = (uTexMatrix * vec4(1.0 - aTextureCoord.x, aTextureCoord.y, 0.0, 1.0)).xy;\n" +
			"}\n";
	private static final String EXT = "#extension GL_OES_EGL_image_external : require\n";
	private static final String FRAGMENT_HEAD =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n";
	private static final String FRAGMENT_SHADER_2D = FRAGMENT_HEAD +
			"uniform sampler2D sTexture;\n" +
			"void main() { gl_FragColor = texture2D(sTexture, vTextureCoord); }\n";
	private static final String FRAGMENT_SHADER_EXT = EXT + FRAGMENT_HEAD +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() { gl_FragColor = texture2D(sTexture, vTextureCoord); }\n";
	private static final String FRAGMENT_SHADER_EXT_BW = EXT + FRAGMENT_HEAD +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"  float l = dot(texture2D(sTexture, vTextureCoord).rgb, vec3(0.30, 0.59, 0.11));\n" +
			"  gl_FragColor = vec4(l, l, l, 1.0);\n" +
			"}\n";
	private static final String FRAGMENT_SHADER_EXT_FILT = EXT + FRAGMENT_HEAD +
			"uniform samplerExternalOES sTexture;\n" +
			"uniform float uKernel[9];\n" +
			"uniform vec2 uTexOffset[9];\n" +
			"uniform float uColorAdjust;\n" +
			"void main() {\n" +
			"  vec4 sum = vec4(0.0);\n" +
			"  for (int i = 0; i < 9; i++) sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
			"  gl_FragColor = sum + uColorAdjust;\n" +
			"}\n";

	private final ProgramType mProgramType;
	private final int mTextureTarget;
	private int mProgramHandle;
	private final int muMVPMatrixLoc, muTexMatrixLoc, muKernelLoc, muTexOffsetLoc, muColorAdjustLoc;
	private final int maPositionLoc, maTextureCoordLoc;

	private final float[] mKernel = new float[KERNEL_SIZE];
	private float[] mTexOffset = new float[KERNEL_SIZE * 2];
	private float mColorAdjust;
	private int[] mViewport = null;

	/** For TEXTURE_EXT_CUSTOM a non-empty vertSh or fragSh replaces the built-in shader. */
	public Texture2dProgram(ProgramType programType, String vertSh, String fragSh) {
		mProgramType = programType;
		String vertex = programType == ProgramType.TEXTURE_EXT_FLIP ? VERTEX_SHADER_FLIP : VERTEX_SHADER;
		String fragment;
		switch (programType) {
			case TEXTURE_2D: fragment = FRAGMENT_SHADER_2D; break;
			case TEXTURE_EXT_BW: fragment = FRAGMENT_SHADER_EXT_BW; break;
			case TEXTURE_EXT_FILT: fragment = FRAGMENT_SHADER_EXT_FILT; break;
			default: fragment = FRAGMENT_SHADER_EXT; break;
		}
		if (programType == ProgramType.TEXTURE_EXT_CUSTOM) {
			if (vertSh != null && !vertSh.isEmpty()) vertex = vertSh;
			if (fragSh != null && !fragSh.isEmpty()) fragment = fragSh;
		}
		mTextureTarget = programType == ProgramType.TEXTURE_2D ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		mProgramHandle = createProgram(vertex, fragment);
		maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
		maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
		muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
		muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
		muKernelLoc = GLES20.glGetUniformLocation(mProgramHandle, "uKernel");
		muTexOffsetLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexOffset");
		muColorAdjustLoc = GLES20.glGetUniformLocation(mProgramHandle, "uColorAdjust");
		setKernel(new float[] {0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f}, 0f);
		setTexSize(256, 256);
	}

	public ProgramType getProgramType() {
		return mProgramType;
	}

	public void release() {
		GLES20.glDeleteProgram(mProgramHandle);
		mProgramHandle = -1;
	}

	/** A new texture object of this program's target, linear filtering, clamped. */
	public int createTextureObject() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(mTextureTarget, textures[0]);
		GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	public void setKernel(float[] values, float colorAdj) {
		System.arraycopy(values, 0, mKernel, 0, KERNEL_SIZE);
		mColorAdjust = colorAdj;
	}

	/** The kernel samples the eight neighbouring texels of a texture of this size. */
	public void setTexSize(int width, int height) {
		float rw = 1.0f / width, rh = 1.0f / height;
		mTexOffset = new float[] {-rw, -rh, 0f, -rh, rw, -rh, -rw, 0f, 0f, 0f, rw, 0f, -rw, rh, 0f, rh, rw, rh};
	}

	/** Later draws go to this part of the surface. */
	public void setViewport(int x, int y, int width, int height) {
		mViewport = new int[] {x, y, width, height};
	}

	public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
					 int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
					 int textureId, int texStride) {
		if (mViewport != null)
			GLES20.glViewport(mViewport[0], mViewport[1], mViewport[2], mViewport[3]);
		GLES20.glUseProgram(mProgramHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(mTextureTarget, textureId);
		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glEnableVertexAttribArray(maPositionLoc);
		GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
		GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
		GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
		if (muKernelLoc >= 0) {
			GLES20.glUniform1fv(muKernelLoc, KERNEL_SIZE, mKernel, 0);
			GLES20.glUniform2fv(muTexOffsetLoc, KERNEL_SIZE, mTexOffset, 0);
			GLES20.glUniform1f(muColorAdjustLoc, mColorAdjust);
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
		GLES20.glDisableVertexAttribArray(maPositionLoc);
		GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
		GLES20.glBindTexture(mTextureTarget, 0);
		GLES20.glUseProgram(0);
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE)
			Log.e("Could not link program: " + GLES20.glGetProgramInfoLog(program));
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0)
			Log.e("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}
}
