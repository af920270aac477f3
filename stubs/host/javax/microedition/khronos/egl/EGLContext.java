package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

import javax.stubgl.StubEGL;

/**
 * Stands in for android-all's EGLContext, whose getEGL() hands out the native EGLImpl
 * (UnsatisfiedLinkError on the host). Here getEGL() hands out the stand-in EGL, which draws nothing.
 * It precedes android-all on the test classpath.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new StubEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
