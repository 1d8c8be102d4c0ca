package com.zalvotec.ImageSearchActivity.helpers;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

/**
 * OpenGL limits of the device.
 */
public class OpenGLHelper {
	/** The smallest GL_MAX_TEXTURE_SIZE Android documents for hardware-accelerated drawing. */
	public static final int MIN_MAX_TEXTURE_SIZE = 2048;
	private static int maxTextureSize;

	/**
	 * @return GL_MAX_TEXTURE_SIZE, the largest bitmap side a hardware-accelerated view can draw, read
	 * once from a throwaway GL context; MIN_MAX_TEXTURE_SIZE where no GL context can be made
	 */
	public static synchronized int getMaxTextureSize() {
		if (maxTextureSize == 0) {
			maxTextureSize = _readMaxTextureSize();
			if (maxTextureSize <= 0)
				maxTextureSize = MIN_MAX_TEXTURE_SIZE;
		}
		return maxTextureSize;
	}

	private static int _readMaxTextureSize() {
		// EGL14 came with API 17
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return 0;
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] values = new int[2];
		if (!EGL14.eglInitialize(display, values, 0, values, 1))
			return 0;
		EGLConfig[] configs = new EGLConfig[1];
		int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
		int size = 0;
		if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, values, 0) && values[0] > 0) {
			EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
			EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
			if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
				int[] maxSize = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
				size = maxSize[0];
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			}
			EGL14.eglDestroySurface(display, surface);
			EGL14.eglDestroyContext(display, context);
		}
		EGL14.eglTerminate(display);
		return size;
	}
}
