/*
 * eglMakeCurrent keeps no state, so the eglGetCurrent calls always give the "no" objects, unlike a
 * real EGL, which returns what was made current.
 */
package javax.stubgl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stands in for the device's EGL and OpenGL ES 1.1 (the GPU): one display with one RGB 565 window
 * config, calls that always succeed, and contexts whose GL10/GL11 draws nothing (glGetString gives
 * "StubGL", glGen* give increasing non-zero names, everything else does nothing and returns 0/false/null).
 * It lives in a javax.* package so that Robolectric's sandbox leaves it (and the GL interface it names)
 * to the test class loader; from a sandboxed package it would break the loader constraint on GL.
 */
public class StubEGL implements EGL10 {
	private static final EGLConfig CONFIG = new EGLConfig() {};

	private static int lastName;

	private static final GL GL_INSTANCE = (GL)Proxy.newProxyInstance(StubEGL.class.getClassLoader(),
			new Class<?>[] {GL11.class}, (proxy, method, args) -> {
		Class<?> type = method.getReturnType();
		if (method.getName().startsWith("glGen") && args[1] instanceof int[]) {
			int[] names = (int[])args[1];
			synchronized (StubEGL.class) {
				for (int i = 0; i < (Integer)args[0]; i++) {
					names[(Integer)args[2] + i] = ++lastName;
				}
			}
			return null;
		} else if (method.getName().equals("equals")) {
			return proxy == args[0];
		} else if (type == String.class) {
			return "StubGL";
		} else if (type == boolean.class) {
			return false;
		} else if (type == int.class) {
			return 0;
		} else if (type == float.class) {
			return 0f;
		}
		return null;
	});

	/**
	 * attrib_list is ignored, so the one config comes back whatever is asked for, where a real EGL
	 * returns only the configs that match.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		return eglGetConfigs(display, configs, config_size, num_config);
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		return new EGLContext() {
			public GL getGL() {
				return GL_INSTANCE;
			}
		};
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		return new EGLSurface() {};
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		return new EGLSurface() {};
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		return new EGLSurface() {};
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		switch (attribute) {
		case EGL_RED_SIZE:
		case EGL_BLUE_SIZE:
			value[0] = 5;
			break;
		case EGL_GREEN_SIZE:
			value[0] = 6;
			break;
		case EGL_BUFFER_SIZE:
			value[0] = 16;
			break;
		case EGL_CONFIG_CAVEAT:
			value[0] = EGL_NONE;
			break;
		case EGL_SURFACE_TYPE:
			value[0] = EGL_WINDOW_BIT;
			break;
		default:
			value[0] = 0;
		}
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		if (configs != null && config_size > 0) {
			configs[0] = CONFIG;
		}
		num_config[0] = 1;
		return true;
	}

	public EGLContext eglGetCurrentContext() {
		return EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return EGL_NO_DISPLAY;
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return EGL_NO_SURFACE;
	}

	public EGLDisplay eglGetDisplay(Object native_display) {
		return new EGLDisplay() {};
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		if (major_minor != null) {
			major_minor[0] = 1;
			major_minor[1] = 1;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return false;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "StubEGL";
	}

	/**
	 * Fails and leaves value as it was, so a surface's width or height cannot be read here, unlike
	 * a real EGL.
	 */
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return false;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
