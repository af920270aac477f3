/*
 * A SurfaceView that owns an EGL display, context and window surface and drives a Renderer through
 * them. Android surface callbacks and window focus changes update flags while holding the
 * renderer's monitor, then call notifyAll on it. validateContext, run on the drawing thread, waits
 * on that monitor until focus, a native surface and a proper orientation are all present. It then
 * creates the EGL context and surface lazily, holding off recreation for five seconds after a
 * loss. render runs the renderer with rendering set, so getGL and swapBuffers work only inside it.
 * Input events are offered to the registered handlers, newest first, until one consumes them.
 */
package com.welronix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.event.NativeEventHandler;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class GLView extends SurfaceView implements SurfaceHolder.Callback {
	interface EGLConfigChooser {
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
	}

	public interface Renderer {
		void focusChanged(boolean haveFocus);

		void contextLost(GLView glView);

		void gainedNativeSurface(GLView glView);

		void willLoseNativeSurface(GLView glView);

		void surfaceChanged(GLView glView, int width, int height);

		void surfaceCreated(GLView glView);

		void render(GLView glView);
	}
	
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	private EGLContext eglContext;
	private EGLConfig eglConfig;
	private EGLConfigChooser configChooser;
	private GL10 gl;
	private Renderer renderer;
	private boolean isPixelFlinger;
	/**
	 * -1 means no size matching the required orientation has been recorded yet; once set,
	 * lastWidth and lastHeight are never updated.
	 */
	private int lastWidth = -1;
	private int lastHeight;
	private boolean rendering;
	/**
	 * Wall-clock deadline in milliseconds; waitToRestoreContext refuses to rebuild the context or
	 * surface before it.
	 */
	private long readyToRecreateContextTime;
	private List<NativeEventHandler> eventHandlers = new ArrayList<NativeEventHandler>();
	/**
	 * Set by initializeEGL, and cleared when focus is lost. While set, the next missing context or
	 * surface starts a fresh five-second delay.
	 */
	boolean resetRecreateContextDelay;

	private final static boolean THROTTLE_SURFACE_RECREATION = true;
	private boolean hasFocus;
	private boolean haveNativeSurface;
	private boolean hasProperOrientation;
	

	public static GLView createAndInstallView(int layoutRes, int viewRes) {
		GLView glView;
		
		// Passing 0 for both ids builds the view in code. Otherwise the layout is inflated and the
		// view looked up, and the cast throws if the view is not a GLView.
		if (layoutRes == 0 && viewRes == 0) {
			// Programmatically create the gl view
			glView = new GLView(ConcreteApplication.getConcreteApplication().getApplicationContext());
			ConcreteApplication.getConcreteApplication().setContentView(glView);
		} else {
			// Look in the given layout to find the GLView
			ConcreteApplication.getConcreteApplication().setContentView(layoutRes);
			glView = (GLView)ConcreteApplication.getConcreteApplication().findViewById(viewRes);
		}

		return glView;
	}

	public GLView(Context context) {
		super(context);
		doInit();
	}

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	private void doInit() {
		// Tell the surface view we want to receive focus initially and that we want to receive all touch events
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// install ourselves as a surface listener
		SurfaceHolder holder = getHolder();
		holder.addCallback( this );
		// The constant is true, so every instance asks for a GPU surface type.
		if (THROTTLE_SURFACE_RECREATION) {
			holder.setType( SurfaceHolder.SURFACE_TYPE_GPU );
		}
	}

	public void addEventHandler(NativeEventHandler handler) {
		handler.init(getContext());
		// Inserting at index 0 gives the most recently added handler the first chance at each
		// event.
		eventHandlers.add(0, handler);
	}

	public void cleanUpAfterLostContext() {
		System.out.println("cleaning up after lost context");
		destroySurface();
		terminate();
	}

	public void createSurface() {
		System.out.println("creating eglsurface");
		
		// The old surface is unbound from the current context before it is destroyed.
		if (eglSurface!=null && eglSurface!=EGL10.EGL_NO_SURFACE) {
			// unbind existing surface
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}

		// Needs egl, eglDisplay, eglConfig and eglContext from initializeEGL. On any failure the
		// surface is dropped, and on context loss the context and display are dropped too.
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			System.err.println("eglCreateWindowSurface failed:" + egl.eglGetError());
			destroySurface();
		} else if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			int error = egl.eglGetError();
			if (error == EGL11.EGL_CONTEXT_LOST) {
				System.err.println("Context lost (in createSurface)");
				destroySurface();
				terminate();
			} else {
				System.err.println("eglMakeCurrent failed:" + egl.eglGetError());
				destroySurface();
			}
		} else {
			gl = (GL10)eglContext.getGL();
			String rendererName = gl.glGetString(GL10.GL_RENDERER);
			
			// Decides whether tryMakeCurrent checks eglMakeCurrent at all.
			isPixelFlinger = rendererName.startsWith("Android PixelFlinger");
			if (isPixelFlinger) {
				String vendor = gl.glGetString(GL10.GL_VENDOR);
				String version = gl.glGetString(GL10.GL_VERSION);
				System.out.println("GL_VENDOR = " + vendor + "; GL_RENDERER = "+rendererName+"; GL_VERSION = "+version);
				System.err.println("PixelFlinger software renderer detected. Either this is a simulator, your hardware manufacturer couldn't be bothered to put in support for hardware accelerated graphics, or config selection couldn't find a compatible fast config. Whatever the reason, this is going to be slow and glitchy...");
			}
			if (renderer != null) {
				renderer.surfaceCreated(this);
			}
		}
	}

	public void destroySurface() {
		System.out.println("destroying eglsurface");

		if (eglSurface!=null && eglSurface!=EGL10.EGL_NO_SURFACE) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			// Nulling the surface makes validateContext rebuild it and makes swapBuffers skip the
			// swap.
			eglSurface = null;
		}
	}

	public EGLConfigChooser getConfigChooser() {
		return configChooser;
	}

	public GL10 getGL() {
		if (!rendering) {
			throw new IllegalStateException("Must only call getGL inside render");
		}
		return gl;
	}

	public Renderer getRenderer() {
		return renderer;
	}
	
	/**
	 * Reads the default display's size rather than this view's size.
	 */
	Size.Int getScreenSize() {
		final int width = ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getWidth();
		final int height = ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getHeight();
		return new Size.Int(width, height);
	}

	public void initializeEGL() {
		System.out.println("creating eglcontext");

		resetRecreateContextDelay = true;

		// egl, eglDisplay and the config must exist before createSurface; validateContext calls
		// this first whenever eglContext is null.
		egl = (EGL10)EGLContext.getEGL();
		
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed: " + egl.eglGetError());
		}

		int[] version = new int[2];
		if (!egl.eglInitialize(eglDisplay, version)) {
			throw new RuntimeException("Unbelievable! eglInitialize actually failed!");
		}

		// The chooser check comes after eglInitialize, so a missing chooser throws with the
		// display already initialized.
		if (configChooser == null) {
			throw new NullPointerException("You must call setConfigChooser before initializeEGL");
		}
		try {
			eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		} catch (Exception ex) {
			System.err.println("Caught exception while choosing context: " + ex + ". Dumping but ignoring:");
			ex.printStackTrace();
			terminate();
			return;
		}

		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			System.err.println("Failed to create eglContext: " + egl.eglGetError());
			terminate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		for (NativeEventHandler handler : eventHandlers) {
			if (handler.onKeyDown(keyCode, event)) {
				result = true;
				break;
			}
		}
		// Returns false when no handler consumes the key, so the framework's default key handling
		// still runs.
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		for (NativeEventHandler handler : eventHandlers) {
			if (handler.onKeyUp(keyCode, event)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (NativeEventHandler handler : eventHandlers) {
			if (handler.onTouchEvent(event)) {
				break;
			}
		}
		// Touch and trackball events are always reported as consumed, even when no handler took
		// them.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		for (NativeEventHandler handler : eventHandlers) {
			if (handler.onTrackballEvent(event)) {
				break;
			}
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean haveFocus) {
		System.out.println("has focus: " + haveFocus);

		// Repeated reports of the same focus state do nothing. Losing focus clears the recreation
		// delay flag, and the notifyAll wakes waitForFocus.
		if (hasFocus != haveFocus) {
			hasFocus = haveFocus;
			resetRecreateContextDelay = resetRecreateContextDelay && haveFocus;
			if (renderer != null) {
				renderer.focusChanged(haveFocus);
				synchronized (renderer) {
					renderer.notifyAll();
				}
			}
		}
	}

	public void removeEventHandler(NativeEventHandler handler) {
		eventHandlers.remove(handler);
	}

	public void render() {
		// Holding the renderer's monitor during drawing keeps the surface callbacks, which take
		// the same lock, from tearing down the surface mid-frame.
		synchronized(renderer) {
			rendering = true;
			renderer.render(this);
			rendering = false;
		}
	}

	public void setConfigChooser(EGLConfigChooser configChooser) {
		this.configChooser = configChooser;
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public void surfaceChanged(SurfaceHolder sHolder, int format, int width, int height) {
		System.out.println("native surface changed (" + width + ", " + height + ")");
				
		// setRenderer must be called before the surface callbacks fire, because they lock on the
		// renderer.
		synchronized (renderer) {
			// Example in landscape: a first size of 480x800 is ignored, while 800x480 is recorded
			// and marks the orientation proper.
			if (lastWidth == -1) {
				// If we're in portrait mode and width is <= height or in landscape and width >= height, 
				// we already have a good orientation. Otherwise, wait for a later surface change.
				if ((Director.isLandscape() && (width >= height)) || (!Director.isLandscape() && (width <= height))) {
					lastWidth = width;
					lastHeight = height;
					hasProperOrientation = true;
				}
			} else {
				// renderer.surfaceChanged fires only when the recorded size repeats while the
				// orientation is already proper. After 800x480 is recorded, 480x800 arrives: no
				// callback, and the flag turns false because the orientations differ. The next
				// 800x480 finds the flag false, so it again makes no callback, and the flag turns
				// true.
				if (hasProperOrientation && lastWidth == width && lastHeight == height) {
					renderer.surfaceChanged(this, width, height);
				}
				hasProperOrientation = ((lastWidth > lastHeight) == (width > height));
			}
			renderer.notifyAll();
		}
	}

	public void surfaceCreated(SurfaceHolder sHolder) {
		System.out.println("native surface created");
		synchronized (renderer) {
			haveNativeSurface = true;
			if (renderer != null) {
				renderer.gainedNativeSurface(this);
			}
			renderer.notifyAll();
		}
	}

	public void surfaceDestroyed(SurfaceHolder sHolder) {
		 // Surface will be destroyed when we return, so stop drawing for the moment
		System.out.println("native surface destroyed");
		// The renderer is warned before the lock is taken; then, under the lock, the EGL surface
		// is destroyed before the method returns and the native surface goes away.
		if (renderer != null) {
			renderer.willLoseNativeSurface(this);
		}
		synchronized (renderer) {
			haveNativeSurface = false;
			destroySurface();
		}
	}

	public boolean swapBuffers() {
		if (!rendering) {
			throw new IllegalStateException("Must only call swapBuffers inside render");
		}

		// false means the display was terminated or the context was lost, so the caller must
		// revalidate. With no surface there is nothing to swap, and it still reports true.
		if (eglDisplay == null) {
			return false;
		} else if (eglSurface == null) {
			return true;
		} else {
			egl.eglSwapBuffers(eglDisplay, eglSurface);
			int error = egl.eglGetError();
			if (error == EGL11.EGL_CONTEXT_LOST) {
				return false;
			}
			return true;
		}
	}

	public void terminate() {
		System.out.println("destroying eglcontext");

		// The context is destroyed first and the renderer told of the loss. Terminating the
		// display then makes swapBuffers return false.
		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
			if (renderer != null) {
				renderer.contextLost(this);
			}
		}

		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}

	private boolean tryMakeCurrent() {
		// Fails without touching EGL while the context or surface is missing or the orientation is
		// wrong.
		boolean result = eglContext != null && eglSurface != null && hasProperOrientation;
		if (result) {
			// If we're running in the pixelflinger, eglMakeCurrent fails sometimes for no apparent reason
			// (in particular, when the user independently turned the screen off and back on - we still have
			// focus even though we never saw a focus notification). Only bother to check for errors if we're
			// not in the pixelflinger.
			result = isPixelFlinger || egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			if (!result) {
				int error = egl.eglGetError();
				if (error == EGL11.EGL_CONTEXT_LOST) {
					System.err.println("Context lost");
					destroySurface();
					terminate();
				} else {
					// Only context loss can be recovered: it clears the context and surface for
					// validateContext to rebuild. Any other eglMakeCurrent error throws.
					throw new RuntimeException("Unexpected error in eglMakeCurrent: " + error);
				}
			}
		}
		return result;
	}

	/**
	 * Must be called while holding the renderer's monitor. It returns true if it slept at all,
	 * telling validateContext to recheck every condition.
	 */
	private boolean waitForFocus() {
		boolean result = false;

		while (!hasFocus) {
			result = true;
			try {
				renderer.wait();
			} catch (InterruptedException e) {
			}
		}

		return result;
	}

	private boolean waitForNativeSurface() {
		boolean result = false;

		while (!haveNativeSurface) {
			result = true;
			try {
				renderer.wait();
			} catch (InterruptedException e) {
			}
		}

		return result;
	}

	private boolean waitForProperOrientation() {
		boolean result = false;

		while (!hasProperOrientation) {
			result = true;
			try {
				renderer.wait();
			} catch (InterruptedException e) {
			}
		}

		return result;
	}

	/**
	 * Example: initializeEGL sets the flag, and later the surface is destroyed. The next call sets
	 * the deadline to now plus 5000 and clears the flag, so every call for five seconds returns
	 * true; after that it returns false until the flag is set again.
	 */
	private boolean waitToRestoreContext() {
		if (eglContext == null || eglSurface == null) {
			if (THROTTLE_SURFACE_RECREATION) {
				if (resetRecreateContextDelay) {
					readyToRecreateContextTime = System.currentTimeMillis() + 5000; // Wait five seconds
					resetRecreateContextDelay = false;
				}
				if (System.currentTimeMillis() < readyToRecreateContextTime) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns false only when recreation is being held off. Otherwise it blocks until the context
	 * is current.
	 */
	public boolean validateContext() {
		synchronized(renderer) {
			while (!tryMakeCurrent()) {
				do {
					// Too soon to recreate the context; give up for now
					if (waitToRestoreContext()) {
						return false;
					}
					// These calls do their own wait but still return true when they wake up. Check to see if
					// we'd better go back and get some more sleep.
				} while (waitForFocus() || waitForNativeSurface() || waitForProperOrientation());

				// If initializeEGL fails, it has just set the delay flag, so the next pass starts
				// the five-second delay and returns false.
				if (eglContext == null) {
					initializeEGL();
				}
				if (eglSurface == null) {
					createSurface();
				}
			}
			return true;
		}
	}
}
