package com.welronix.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.inputmethod.InputMethodManager;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.event.DirectorEventHandler;
import com.welronix.ui.event.Event;
import com.welronix.ui.event.NativeEventHandler;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.objects.Model;
import com.welronix.ui.scene.OverlayScene;
import com.welronix.ui.transition.Transition;
import com.welronix.util.MathUtilities;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * The Director is the core class that drives the actual running of the game.
 * It manages the game loop, converts events from native code (including
 * touch-screen events) into View events, and other similar tasks.
 * 
 */
public class Director {
	private static boolean			running				= false;
	private static GLView			glView;
	private static DirectorRenderer	renderer;
	private static GLConfiguration chooser;
	
	private static boolean reinitializeGLDefaults = false;
	
	private static boolean 			paused 				= false;
	private static boolean 			pausedDueToOSRequest	= false;
	private static boolean 			pausedDueToInactivity	= false;
	private static boolean 			pausedDueToNoSurface 	= false;
	
	private static void runRenderThread()
	{
		synchronized(sharedInstance) {
			if (renderer == null) {
				renderer = new DirectorRenderer();
				glView.setRenderer(renderer);
			}
			if (rendererThread == null) {
				rendererThread = new Thread(renderer, "Render Thread");
				rendererThread.start();
			}
		}
	}
	
	private static GL10				gl;
	private static Thread			directorThread;
	private static Thread			rendererThread;
	public static boolean isPausedButNotInRunLoop;

	public static boolean containsScene(Scene scene) {
		// Only the stack is searched, so the scene being displayed is not found here.
		return sceneStack.search(scene) != -1;
	}

	/**
	 * An informational constant indicating the device is not rotated from the standard orientation.
	 */
	public static final int NOT_ROTATED = 0;
	/**
	 * An informational constant indicating the device has been rotated clockwise from the default.
	 */
	public static final int ROTATED_CLOCKWISE = 1;
	/**
	 * An informational constant indicating the device has been rotated counter-clockwise from the default.
	 */
	public static final int ROTATED_COUNTER_CLOCKWISE = 2;
	/**
	 * An informational constant indicating the device has been rotated upside down from the default.
	 */
	public static final int ROTATED_UPSIDE_DOWN = 3;

	public static Rect convertRect( Rect r )
	{
		int x = r.getX();
		int y = r.getY();
		int w = r.getWidth();
		int h = r.getHeight();

		switch (getRadiansAsOrientation()) {
		case Director.ROTATED_CLOCKWISE:
		{
			int tmp = x;
			x = y;
			y = tmp;
			tmp = w;
			w = h;
			h = tmp;
		}
		break;
		case Director.ROTATED_COUNTER_CLOCKWISE:
		{
			int tmp = x;
			// Counter-clockwise on a 320x480 screen: rect (10, 20, 100, 50) becomes (410, 210, 50,
			// 100). The Rect passed in is changed and returned.
			x = screenSize.height - y - h;
			y = screenSize.width - tmp - w;
			tmp = w;
			w = h;
			h = tmp;
		}
		break;
		case Director.ROTATED_UPSIDE_DOWN:
		{
			x = screenSize.width - x - w;
			y = screenSize.height - y - h;
		}
		break;
		}

		// This shifts the rect from screen coordinates into the larger drawable surface.
		if (offsetSize != null) {
			x += offsetSize.width;
			y += offsetSize.height;
		}

		r.set(x, y, w, h);

		return r;
	}

	/**
	 * The screen size. This is a public member for quick and easy access.
	 */
	public static Size.Int screenSize;

	/**
	 * The extent to which the drawable surface is larger than the actual screen size.  The surface of the drawable area is 
	 * screenSize + offsetSize.
	 */
	static Size.Int offsetSize;

	private static float				lastFPS;

	private static Stack			sceneStack	= new Stack();

	private static Transition currentTransition;

	/**
	 * The currently-displayed scene. To change this from its default, use
	 * pushScene() or replaceScene().
	 */
	private static Scene scene;
	private static boolean fadeInProgress;

	private static View fadeView;

	private static Vector	eventQueue			= new Vector();
	private static Vector	eventQueueSwap		= new Vector();
	private static Stack	tempEventQueues;
	private static Label		fpsLabel;

	private static boolean	showFPS;
	private static int	mainEvents			= 1;
	private static int	mainUpdates			= 1;
	private static int	overEvents			= 1;
	private static int	overUpdates			= 1;
	private static float timeSinceFrameCountStart;
	private static int frameCount;
	private static Vector scheduledRunnables = new Vector();
	private static Vector newScheduledRunnables = new Vector();
	private static Vector renderResumeListeners = new Vector();
	private static Vector renderPauseListeners = new Vector();
	private static float	targetFrameRate;
	private static long lastFrameStart = 0L;
	private static float maximumDT = 1f/15f;

	/**
	 * The orientation of the device is toward the top of the screen.
	 */
	public static final int ORIENTATION_UP = 1;
	/**
	 * The orientation of the device is toward the right side of the screen.
	 */
	public static final int ORIENTATION_RIGHT = 2;
	/**
	 * The orientation of the device is toward the left side of the screen.
	 */
	public static final int ORIENTATION_LEFT = 8;
	/**
	 * Flag permitting the portrait orientation (taller than it is wide).
	 */
	public static final int ORIENTATION_PORTRAIT = 32;
	/**
	 * Flag permitting the landscape orientation (wider than it is tall).
	 */
	public static final int ORIENTATION_LANDSCAPE = 16;
	private static Size.Int keyboardOffsetSize = new Size.Int(0, 0);
	private static int requestedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public static void addNativeEventHandler( NativeEventHandler eh )
	{
		glView.addEventHandler(eh);
	}

	/**
	 * Add a view to be displayed on top of the current scene. This is useful
	 * for putting up status or advertisement view.
	 * 
	 * @param v The view to be added on top of the current scene.
	 */
	public static void addOverlayView( View v )
	{
		if (overlayScene == null) {
			overlayScene = new OverlayScene(mainEvents > 0);
			// The key role moves to the overlay only when it is the sole receiver of events.
			// Touches are canceled first so the main scene does not keep half-finished gestures.
			// removeOverlayView reverses this once the last child is gone.
			if (mainEvents <= 0 && overEvents > 0) {
				sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
				scene.resignKey();
				overlayScene.becomeKey();
			}
		}

		overlayScene.addChild(v);
	}

	/**
	 * Cancel all touches on both the main scene and the overlay scene
	 */
	public static void cancelAllTouches() {
		sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
	}

	/**
	 * Capture the screen into an Image. The image will be the same size as the
	 * screen.
	 * 
	 * @return The captured image of the screen
	 */
	public static Image createScreenshot()
	{
		return Image.createImage(createTextureFromScreenshot());
	}

	/**
	 * Capture a portion of the screen into an Image.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return The captured portion of the screen.
	 */
	public static Image createScreenshot( int x, int y, int width, int height )
	{
		return Image.createImage(createTextureFromScreenshot(x, y, width, height));
	}

	/**
	 * Get the screenshot of the entire screen as a new Texture2D.
	 * 
	 * @return A new Texture2D containing the contents of the screen.
	 */
	public static Texture2D createTextureFromScreenshot()
	{
		return createTextureFromScreenshot(0, 0, screenSize.width, screenSize.height);
	}

	/**
	 * Get the current screenshot as a new Texture2D
	 * 
	 * @param x The x coordinate of the portion of the screen on which to base the
	 *            texture
	 * @param y The y coordinate of the portion of the screen on which to base the
	 *            texture
	 * @param width The width of the screen image on which the new texture will be
	 *            based
	 * @param height The height of the screen image on which the new texture will
	 *            be based
	 * @return A new Texture2D containing the contents of the specified rectangle
	 *         of the screen.
	 */
	public static Texture2D createTextureFromScreenshot( final int x,
			final int y, final int width, final int height )
	{
		synchronized(renderer) {
			int[] tmp = new int[1];
			// implementation color read format
			gl.glGetIntegerv(35739, tmp, 0);
			int glFormat = tmp[0];

			// implementation color read type
			gl.glGetIntegerv(35738, tmp, 0);
			int glType = tmp[0];

			int bytesPerPixel;
			switch (glType)
			{
			case GL10.GL_UNSIGNED_SHORT_5_6_5:
			case GL10.GL_UNSIGNED_SHORT_4_4_4_4:
			case GL10.GL_UNSIGNED_SHORT_5_5_5_1:
				bytesPerPixel = 2;
				break;
			case GL10.GL_UNSIGNED_BYTE:
				switch (glFormat) {
				case GL10.GL_RGBA:
					bytesPerPixel = 4;
					break;
				case GL10.GL_RGB:
					bytesPerPixel = 3;
					break;
				default:
					System.err
					.println("Unexpected format for GL_UNSIGNED_BYTE: "
							+ glFormat);
					glFormat = GL10.GL_RGBA;
					bytesPerPixel = 4;
					break;
				}
				break;
			default:
				glFormat = GL10.GL_RGBA;
				glType = GL10.GL_UNSIGNED_BYTE;
				bytesPerPixel = 4;
				break;
			}

			gl.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 1);
			final byte[] btr = new byte[width * height * bytesPerPixel];
			final ByteBuffer bb = ByteBuffer.wrap(btr);

			final int formatToUse = glFormat;
			final int typeToUse = glType;
			// The pixels are read in the post-render step, after the frame has been drawn
			renderer.setRunPostRender(new Runnable() {
				public void run()
				{
					// The GL origin is at the bottom left, so y is flipped. On a 480-high screen,
					// a request with y 0 and height 100 reads rows starting at 380.
					gl.glReadPixels(x, screenSize.height - height - y, width, height, formatToUse, typeToUse, bb);
				}
			});
			// The wait releases the renderer monitor so the render thread can draw. The loop
			// repeats while the frame is still pending or the draw failed for lack of a context. A
			// failed draw leaves the post-render runnable set, so the pixels are read on the first
			// frame that really draws.
			do {
				renderer.setReadyToDraw(true);

				try { renderer.wait(); } catch (InterruptedException e) { /* don't care */ }
			} while (renderer.readyToDraw || renderer.failedToDraw);

			int pow2Width = MathUtilities.nextPowerOfTwo(width);
			int pow2Height = MathUtilities.nextPowerOfTwo(height);
			int bytesPerRow = width * bytesPerPixel;
			int pow2BytesPerRow = pow2Width * bytesPerPixel;
			
			// We have to flip the image so that the bottom row is at the top (opengl loads textures with the first line at 0,0).
			// We also have to pad the image to be a power of two.
			byte[] imageData = new byte[pow2Height * pow2BytesPerRow];
			for (int row = 0; row < height; row++) {
				// Each source row lands at the mirrored row of the padded buffer. With width 300
				// and RGBA, bytesPerRow is 1200; source row 0 goes to destination row height - 1.
				// The padding columns and rows stay zero.
				System.arraycopy(btr, row * bytesPerRow, imageData, (height - row - 1)*pow2BytesPerRow, bytesPerRow);
			}

			gl.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 4);
			return Texture2D.createThrowawayTextureFromData(imageData, width, height, pow2Width, pow2Height, glFormat, glType);
		}
	}
	
	private static void dispatchEvents() {
		// The appended trackball move is queued before the swap, so it is dispatched in this same
		// frame.
		sharedInstance
		.queueEvent(TrackballEvent
				.dispatchAppendedMove());
		
		// Producers append to eventQueueSwap under this lock. Swapping hands the filled vector to
		// this thread, so dispatch runs outside the lock. Events queued during dispatch wait for
		// the next frame. eventQueue is emptied after dispatch, so the vector swapped back to
		// producers is always empty.
		synchronized (sharedInstance) {
			Vector tmp = eventQueue;
			eventQueue = eventQueueSwap;
			eventQueueSwap = tmp;
		}
		
		int count = eventQueue.size();
		// The target is chosen once per frame. While an overlay exists and overEvents is positive,
		// every event goes to the overlay.
		Scene s = (overlayScene != null && overEvents > 0) ? overlayScene
				: scene;
		for (int i = 0; i < count; i++) {
			Event e = (Event) eventQueue.elementAt(i);
			e.dispatch(s);
		}
		eventQueue.removeAllElements();
	}

	private static void executeRunLoop() {
		try {
			if (isPaused()) {
				System.out.println("paused!");
				onRenderPause();

				if (scene != null)
					scene.pause();
				// Woken by notifyAll from focusChanged, gainedNativeSurface and the resume hook.
				// The loop re-checks every pause reason before continuing.
				synchronized (sharedInstance) {
					while (isPaused()) {
						try {
							sharedInstance.wait();
						} catch (InterruptedException e) {
							// Don't Care?
						}
					}
				}
				// Resetting the frame start makes the first frame after a pause have dt 0 instead
				// of the whole paused time.
				lastFrameStart = 0;
				
				// The gl object passed in as part of the renderer may not be the actual same one target of a new surface, so we 
				// should re-initialize it as soon as a context is available.
				reinitializeGLDefaults = true;
				onRenderResume();

				if (scene != null)
					scene.resume();
				System.out.println("resuming...");
				isPausedButNotInRunLoop = false;
			}
			else if (isPausedButNotInRunLoop) {
				isPausedButNotInRunLoop = false;
				onRenderResume();
			}

			float dt = 0;
			// While the last draw failed, no runnables, events or updates run, so game time does
			// not advance. A new frame is still requested below.
			if (!renderer.failedToDraw) {
				runScheduledRunnables();
				dispatchEvents();

				long currentFrameStart = System.currentTimeMillis();
				float cappedDT = 0;
				// dt stays 0 on the first frame. With the default maximumDT of 1/15 s, a 200 ms
				// gap gives dt 0.2 but cappedDT about 0.067. Scenes get cappedDT; the frame-rate
				// accounting below uses the uncapped dt.
				if (lastFrameStart > 0) {
					dt = (currentFrameStart - lastFrameStart) / 1000f;
					if (dt > maximumDT) {
						cappedDT = maximumDT;
					} else {
						cappedDT = dt;
					}
				}
				lastFrameStart = currentFrameStart;

				if (scene != null) {
					if (currentTransition != null) {
						currentTransition.update(cappedDT);
						if (currentTransition.shouldUpdateInScene())
							currentTransition.getInScene().update(cappedDT);
						if (currentTransition.shouldUpdateOutScene())
							currentTransition.getOutScene().update(cappedDT);

						// The outgoing scene gets sceneDidDisappear before the incoming one gets
						// sceneDidAppear. Clearing the transition makes the next frame update the
						// scene directly.
						if (currentTransition.isDone()) {
							Scene outScene = currentTransition.getOutScene();
							if (outScene != null)
								outScene.sceneDidDisappear(true);
							scene.sceneDidAppear(true);
							currentTransition = null;
						}
					} else if (overlayScene == null || mainUpdates > 0) {
						scene.update(cappedDT);
					}

					if (overlayScene != null && overUpdates > 0)
						overlayScene.update(cappedDT);

					if (fadeInProgress) {
						fadeView.update(cappedDT);
					}
				}
			}
			
			// This is the handshake with the render thread: request a frame, then block until the
			// renderer clears readyToDraw. Scene updates and rendering therefore never overlap.
			synchronized (renderer) {
				renderer.setReadyToDraw(true);
				while (renderer.readyToDraw) {
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// Don't care?
					}
				}
			}
			frameCount++;
			timeSinceFrameCountStart += dt;
			
			if (targetFrameRate > 0) {
				// If we're trying to go at a rate less than the max rate (60/sec or so), keep track of how many frames we've drawn
				// and how much time has elapsed.  If we've drawn too many frames for the amount of time that's elapsed (and that waiting 
				// would get under the max rate of 60/sec), sleep until it's time to draw the next frame.
				// 
				// This tends to converge on targetFrameRate fps (as measured by average frame time), but any particular frame is likely not 
				// to be exactly that long, so we expect the periodic update stuff (below) to measure the FPS as actually being slightly higher 
				// or lower than the max rate.
				float timeForFrame = frameCount / targetFrameRate;
				// With targetFrameRate 30 and frameCount 10, timeForFrame is 0.333 s. If only 0.25
				// s has passed, the thread sleeps about 83 ms. The 1 ms tolerance avoids sleeps
				// that round down to 0.
				if (timeSinceFrameCountStart < timeForFrame - .001) {
					try {
						Thread.sleep((int)(1000 * (timeForFrame - timeSinceFrameCountStart)));
					} catch (InterruptedException e) {
					}
				}
			}
			
			// Every FPS_CALCULATION_INTERVAL seconds, recalculate the framerate and possibly update the fpsLabel.
			if (timeSinceFrameCountStart > FPS_CALCULATION_INTERVAL) {
				lastFPS = frameCount / timeSinceFrameCountStart;
				frameCount = 0;
				timeSinceFrameCountStart = 0;
				if (showFPS && fpsLabel != null)
					fpsLabel.setText(((int) (lastFPS * 10 + 0.5f) / 10f)
							+ " fps");
			}
		}
		catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				System.err.println("Application out of memory. Dumping texture cache.");
				Texture2D.dumpCacheContents();
			}
			
			if (!ConcreteApplication.getConcreteApplication().shouldContinueAfterUnhandledException(e)) {
				renderer.exitOnError();
			}
		}
	}

	/**
	 * Start the scene fading in over duration seconds.
	 * 
	 * @param duration The time, in seconds, that the fade will take.
	 */
	public static void fadeIn( float duration )
	{
		fadeView.finishAllActions();

		// A zero or negative duration hides the fade view at once and enables interaction.
		if (duration > 0) {
			fadeInProgress = true;
			fadeView.visible = true;
			fadeView.setOpacity(1);
			FadeToAction action1 = new FadeToAction(duration, fadeView, 0);
			CallFunctionAction action2 = new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					fadeInProgress = false;
					fadeView.visible = false;
					scene.setInteractionEnabled(true);
				}
			});
			fadeView.addAction(new SequenceAction(action1, action2));
		} else {
			fadeView.removeAllActions();
			fadeView.visible = false;
			fadeInProgress = false;
			scene.setInteractionEnabled(true);
		}
	}

	/**
	 * Start the scene fading out over duration seconds.
	 * 
	 * @param duration The time, in seconds, that the fade will take.
	 * @param color The color to fade to
	 * @param runWhenDone A Runnable to run after the fade is complete.
	 */
	public static void fadeOut( float duration, RGBAColor color, final Runnable runWhenDone )
	{
		fadeView.finishAllActions();
		fadeView.visible = true;
		fadeView.setBackgroundColor(color);

		if (duration > 0) {
			fadeInProgress = true;
			fadeView.setOpacity(0);
			FadeToAction action = new FadeToAction(duration, fadeView, 1);
			// The callback restores the earlier interaction state while runWhenDone runs, then
			// disables interaction again. It stays disabled until fadeIn enables it. A
			// zero-duration fade never disables interaction.
			final boolean interactionWasEnabled = scene.isInteractionEnabled();
			scene.setInteractionEnabled(false);
			
			CallFunctionAction action2 = new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					scene.setInteractionEnabled(interactionWasEnabled);
					fadeInProgress = false;
					if (runWhenDone != null) {
						runWhenDone.run();
					}
					scene.setInteractionEnabled(false);
				}
			});

			fadeView.addAction(new SequenceAction(action, action2));
		} else {
			fadeView.removeAllActions();
			fadeView.setOpacity(1);
			if (runWhenDone != null) {
				runWhenDone.run();
			}
		}
	}

	/**
	 * Get the actual framerate in fps. If this method is returning something
	 * much less than 60, then you should think about lowering your minFramerate
	 * or turning off some FX.
	 * 
	 * @return The actual framerate in frames per second.
	 */
	public static float getActualFramerate()
	{
		return lastFPS;
	}

	public static int getActualStencilBits()
	{
		return chooser.getActualValue(EGL10.EGL_STENCIL_SIZE);
	}

	/**
	 * Get the scene that is currently being displayed.
	 * 
	 * @return The current scene
	 */
	public static Scene getCurrentScene()
	{
		return scene;
	}

	/**
	 * Get the shared Director object.
	 * 
	 * @return The director.
	 */
	public static Director getDirector()
	{
		return sharedInstance;
	}

	/**
	 * Get the targeted FPS which the Director tries to render the scene at. A value
	 * of 0 or less means the scene is rendered as quickly as possible.
	 * 
	 * @return The target frame rate in frames per second.
	 */
	public static float getMaxFrameRate()
	{
		return targetFrameRate;
	}
	
	private static OpenGLState.ProjectionChanger getProjectionChanger() {
		return new OpenGLState.ProjectionChanger() {
			public void setProjection(GL10 gl) {
				gl.glLoadIdentity();
				gl.glOrthof(0, screenSize.width, screenSize.height, 0, -1, 1);
			}
		};
	}

	/**
	 * Get the orientation of the device. The orientation may be one of several
	 * things.
	 * 
	 * @return The orientation of the device.
	 */
	public static int getRadiansAsOrientation()
	{
		return rotatedValue;
	}

	/**
	 * Return the renderer class reported by the configuration chooser.
	 * 
	 * @return The renderer class.
	 */
	public static int getRendererClass()
	{
		// The chooser is created on first use, so setNeeds3D, setRequiredStencilBits and similar
		// calls made before initializeWithApplication are kept.
		if ( chooser == null )
			chooser = ConfigChooser.create();
		return chooser.rendererClass;
	}

	public static Stack getSceneStack()
	{
		Stack result = new Stack();
		for ( int i = 0, count = sceneStack.size(); i < count; i++ )
			result.addElement(sceneStack.elementAt(i));
		// This is a copy with the current scene on top; null is pushed when no scene is set.
		result.push(scene);
		return result;
	}

	/**
	 * Return an object that manages the OpenGL transform, projection, blending
	 * and renderstate matrices and states
	 * 
	 * @return An object that manages the GL matrices and states.
	 */
	public static OpenGLStateStack getStateStack()
	{
		return openGLStateStack;
	}

	/**
	 * Get a viewport changer that is set to the full screen rectangle.
	 * 
	 * @return A viewport changer that has the viewport set to the full screen.
	 */
	private static OpenGLState.ViewportChanger getViewPortChanger() {
		return new OpenGLState.ViewportChanger(0, 0, screenSize.width,
				screenSize.height);
	}

	public static boolean hasPhysicalKeyboard()
	{
		Configuration config = ConcreteApplication.getConcreteApplication().getResources().getConfiguration();
		// Any value other than KEYBOARD_NOKEYS counts, including KEYBOARD_UNDEFINED.
		if (config.keyboard != Configuration.KEYBOARD_NOKEYS)
			return true;

		return false;
	}

	public static void hideKeyboard()
	{
		if (glView != null) {
			InputMethodManager imm = (InputMethodManager)ConcreteApplication.getConcreteApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(glView.getWindowToken(), 0);
		}
	}

	private static void initStatics()
	{
		sharedInstance = new Director();
		
		preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive = Preferences.getSharedPreferences().getBoolean("destroyContextOnDeactivate");
	}

	private static void initializeGLDefaults()
	{
		// The flag is cleared first, so a later change of surface or context can set it again.
		reinitializeGLDefaults = false;
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		openGLStateStack.removeAllStates();
		// The projection has top 0 and bottom at the screen height, so y grows downward. The blend
		// mode GL_ONE, GL_ONE_MINUS_SRC_ALPHA expects premultiplied alpha.
		openGLStateStack.push(gl, new OpenGLState(new OpenGLState.Changer[] {
				getViewPortChanger(), getProjectionChanger(),
				new OpenGLState.ScissorChanger(null, false, false),
				new OpenGLState.BlendingChanger(true),
				new OpenGLState.BlendingModeChanger(GL10.GL_ONE,
						GL10.GL_ONE_MINUS_SRC_ALPHA),
				new OpenGLState.CullFacesChanger(false),
				new OpenGLState.CullFaceModeChanger(GL10.GL_BACK),
				new OpenGLState.LightingChanger(false),
				new OpenGLState.DepthMaskChanger(true),
				new OpenGLState.DepthTestChanger(false),
				new OpenGLState.DepthFuncChanger(GL10.GL_LESS),
		}));
		if (getRendererClass() == 0 || !chooser.needDepthBuffer)
		{
			gl.glDisable(GL10.GL_DITHER);
		}

		gl.glEnable(GL10.GL_LIGHT0);

		float[] matDif = { 0.5f, 0.5f, 0.5f, 1.0f };
		float[] matAmb = { 0.5f, 0.5f, 0.5f, 1.0f };
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, matAmb, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, matDif, 0);
		gl.glEnable(GL10.GL_RESCALE_NORMAL);
		gl.glDisable(GL10.GL_NORMALIZE);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		 gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	/**
	 * Called at launch time. Does all of the initialization needed for the director to run.
	 */
	public static void initializeWithApplication(ConcreteApplication application)
	{
		initializeWithApplication(application, 0, 0);
	}
	
	/**
	 * Called at launch time. Does all of the initialization needed for the director to run.
	 */
	public static void initializeWithApplication(ConcreteApplication application, int idealViewWidth, int idealViewHeight)
	{
		initStatics();
		Image.setImageFactory(new TextureImageFactory());

		glView = GLView.createAndInstallView(idealViewWidth, idealViewHeight);
		glView.setRenderer(renderer);

		addNativeEventHandler(new DirectorEventHandler(sharedInstance));

		hideKeyboard();
		
		Size.Int tmpSize = validateScreenSize(application, glView.getScreenSize());
		Size size = Layout.getDefaultLayout().nearestLayoutForScreenSize(tmpSize);
		if ( size == null )
			throw new RuntimeException("Unsupported screen size");

		
		if (size instanceof Size.Int)
			screenSize = (Size.Int)size;
		else
			screenSize = new Size.Int(size);

		if (!tmpSize.equals(screenSize)) {
			// Set up an offset to center the rendered area within the larger drawable surface.
			offsetSize = new Size.Int(tmpSize);
			offsetSize.width -= screenSize.width;
			offsetSize.height -= screenSize.height;
			offsetSize.width /= 2;
			offsetSize.height /= 2;
		}
		
		if ( chooser == null )
			chooser = ConfigChooser.create();
		chooser.setupTextureLimits(screenSize.width, screenSize.height);
		glView.setConfigChooser(chooser);
		Texture2D.setFilter(chooser.textureFilter);
		
		VertexBufferObject.setVBOEnabled(chooser.vbosEnabled);
		
		fadeView = new View();
		
		Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS = chooser.useFloatVerticesAndByteNormals;

		// Set up the context destruction hack to stop textures from leaking on context loss.
		application.runBeforePause( new Runnable() {
			// Order matters here. Setting the pause flag first stops the run loop from requesting
			// more frames. waitUntilWaiting then blocks until the render thread is parked in
			// waitUntilReadyToDraw. Only then is a kill flag set, and notifyAll wakes that wait so
			// the flag is handled on the render thread.
			public void run() {
			  // This pauses the run loop.
			  pausedDueToOSRequest = true;
			  
			  // This waits for the renderer thread to stop processing and reach the waitUntilReadyToDraw() wait call, 
			  // so that the GL is completely idle.
			  renderer.waitUntilWaiting();
			  
			  synchronized(renderer) {
				  if (preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
					  // Destroy the context ourselves so that its textures are already gone before it is lost.
					  renderer.killContext = true;
				  }
				  else {
					  renderer.killSurface = true;
				  }
				  renderer.notifyAll();
			  }
			}
		  } );
		application.runBeforeResume( new Runnable() {
			public void run() {
				synchronized (sharedInstance) {
					// Let the run loop continue again.
					pausedDueToOSRequest = false;
					sharedInstance.notifyAll();
				}
			}
		} );
		
		application.runBeforeShutdown(new Runnable() { public void run() { running = false; } }, true);
		
		if ( requestedScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED )
			setScreenOrientation(requestedScreenOrientation);
	}

	public static boolean isClickScreen()
	{
		return false;
	}

	/**
	 * Get whether the screen is in the landscape orientation.
	 * 
	 * @return Whether the screen is in landscape orientation.
	 */
	public static boolean isLandscape()
	{
		return screenSize.width > screenSize.height;
	}

	public static boolean isMainThread()
	{
		Thread currentThread = Thread.currentThread();
		return currentThread == directorThread || currentThread == rendererThread;
	}

	public static boolean isOpenGLVersion()
	{
		return true;
	}

	public static boolean isOpenVGVersion()
	{
		return false;
	}

	/**
	 * Get whether a touch screen device is being held in its native
	 * orientation, which is in portrait on a touchscreen, and in landscape on a
	 * non-touchscreen handheld phone.
	 * 
	 * @return Whether the touch screen device is being held in its native
	 *         orientation
	 */
	public static boolean isOrientationUpPortrait()
	{
		return isTouchScreen();
	}

	/**
	 * Whether the run loop should be paused for any reason. The reasons are logged.
	 * 
	 * @return Whether the run loop is paused.
	 */
	private static boolean isPaused()
	{
		String when = "pausing because: ";
		if (paused)
			when += "manually paused, ";
		if (pausedDueToNoSurface)
			when += "no surface, ";
		if (pausedDueToInactivity)
			when += "app not in foreground, ";
		if (pausedDueToOSRequest)
			when += "OS requested activity pause";
		// Reasons are logged only when at least one applies; this runs on every loop pass and in
		// the pause wait.
		if (when.length() > "pausing because: ".length())
			System.out.println(when);
		
		return paused || pausedDueToNoSurface || pausedDueToInactivity || pausedDueToOSRequest;
	}

	/**
	 * Get whether the screen is in the portrait orientation.
	 * 
	 * @return Whether the screen is in the portrait orientation.
	 */
	public static boolean isPortrait()
	{
		return screenSize.height > screenSize.width;
	}

	/**
	 * Get whether there is a qwerty keyboard available on the device.
	 * 
	 * @return Whether there is a qwerty keyboard available on the device.
	 */
	public static boolean isQwerty()
	{
		return true;
	}
	
	public static boolean isRendererThread()
	{
		return Thread.currentThread() == rendererThread;
	}

	public static boolean isTouchScreen()
	{
		return true;
	}

	public static boolean isTrackpad()
	{
		return false;
	}
	
	private static void onRenderPause() {
		Enumeration e = renderPauseListeners.elements();
		while (e.hasMoreElements()) {
			Runnable r = (Runnable)e.nextElement();
			r.run();
		}

	}
	
	private static void onRenderResume() {
		Enumeration e = renderResumeListeners.elements();
		while (e.hasMoreElements()) {
			Runnable r = (Runnable)e.nextElement();
			r.run();
		}
	}

	/**
	 * Pop the current scene and set the scene to be the scene previously being
	 * displayed.
	 */
	public static Scene popScene()
	{
		return popScene(null);
	}

	public static Scene popScene(Transition transition)
	{
		Scene newScene = null;
		if (sceneStack.size() == 0)
			ConcreteApplication.getConcreteApplication().terminate();
		else {
			// Returns the scene that was showing, not the one popped. An empty stack terminates
			// the application and returns null.
			newScene = (Scene)sceneStack.pop();
			Scene retval = scene;
			replaceScene(newScene, transition);

			newScene = retval;
		}
		return newScene;
	}

	public static Scene popScenes(int count)
	{
		return popScenes(count, null);
	}

	public static Scene popScenes(int count, Transition transition)
	{
		Scene retval = null;
		// count 0 changes nothing. Otherwise count - 1 scenes are discarded and the next is shown.
		// With stack [A, B, C], current D and count 2, C is dropped, B is shown and D is returned.
		// A count beyond the stack size terminates the application.
		if (count == 0)
			retval = scene;
		else if (sceneStack.size() <= count - 1) {
			ConcreteApplication.getConcreteApplication().terminate();
		} else {
			for (int i = 0; i < count - 1; i++)
				sceneStack.pop();
			retval = popScene(transition);
		}

		return retval;
	}

	/**
	 * Pop from the scene stack until the root scene is on top
	 */
	public static Scene popToRootScene()
	{
		return popToRootScene(null);
	}

	public static Scene popToRootScene(Transition transition)
	{
		Scene newScene = null;
		// Unlike popScene, an empty stack changes nothing here and returns null.
		if (!sceneStack.empty()) {
			newScene = (Scene)sceneStack.elementAt(0);
			sceneStack.removeAllElements();
			Scene retval = scene;
			replaceScene(newScene, transition);
			newScene = retval;
		}
		return newScene;
	}

	public static Scene popToScene(Scene newScene )
	{
		return popToScene(newScene, null);
	}

	public static Scene popToScene(Scene newScene, Transition transition)
	{
		int index = sceneStack.indexOf(newScene);
		// With stack [A, B, C] and target B, this pops 2, which shows B. A scene that is not on
		// the stack leaves everything unchanged and returns the current scene.
		return (index < 0) ? scene : popScenes(sceneStack.size() - index,
				transition);
	}
	
	public static float profile( int numFrames )
	{
		final long[] mark = new long[1];
		final boolean[] setMarkOnRender = new boolean[1];
		Runnable postRenderRunnable = new Runnable() {
			public void run()
			{
				if (setMarkOnRender[0]) {
					gl.glFinish();
					mark[0] = System.currentTimeMillis();
				}
			}
		};
		long startTime;
		synchronized (renderer) {
			for (int i = 0; i < 2; i++) {
				setMarkOnRender[0] = true;
				do {
					renderer.setRunPostRender(postRenderRunnable);
					renderer.setReadyToDraw(true);
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// Don't care?
					}
				} while (renderer.readyToDraw || renderer.failedToDraw);
			}
			setMarkOnRender[0] = false;
			startTime = System.currentTimeMillis();

			for (int i = 0; i < numFrames; i++)
			{
				// The mark is set only after glFinish on the last timed frame. Two untimed frames
				// run first. 60 frames in 1000 ms give 60 fps; a non-positive time gives 1000.
				setMarkOnRender[0] = ( i == numFrames-1 );
				do {
					renderer.setRunPostRender(postRenderRunnable);
					renderer.setReadyToDraw(true);
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// Don't care?
					}
				} while (renderer.readyToDraw || renderer.failedToDraw);
			}
		}

		float usedTime = (float)(mark[0] - startTime);

		return usedTime > 0 ? 1000 * numFrames / usedTime : 1000;
	}

	/**
	 * Push the current scene on the scene stack and change to the new scene
	 * passed in scene. You can later go back to the previous scene by walking the
	 * scene stack.
	 * 
	 * @param newScene The scene to display.
	 */
	public static void pushScene( Scene newScene)
	{
		pushScene(newScene, null);
	}

	public static void pushScene( Scene newScene, Transition transition )
	{
		// A null current scene is not pushed.
		if (scene != null)
			sceneStack.push(scene);
		replaceScene(newScene, transition);
	}

	public static void removeNativeEventHandler( NativeEventHandler eh )
	{
		glView.removeEventHandler(eh);
	}

	/**
	 * Remove an overlay view previously added with addOverlayView().
	 * 
	 * @param v The view to remove from the current scene.
	 */
	public static void removeOverlayView( View v )
	{
		if (overlayScene != null) {
			overlayScene.removeChild(v);
			if (overlayScene.getNumberOfChildren() == 0) {
				if (mainEvents <= 0 && overEvents > 0) {
					overlayScene.resignKey();
					sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
					scene.becomeKey();
				}
				overlayScene = null;
			}
		}
	}

	/**
	 * Change the scene now being displayed, without the stack being updated.
	 * 
	 * @param newScene The scene to replace the current scene.
	 */
	public static void replaceScene( final Scene newScene )
	{
		replaceScene(newScene, null);
	}

	public static void replaceScene( final Scene newScene, final Transition transition )
	{
		// Replacing a scene with itself is a no-op and cancels no touches. With a transition, the
		// did-appear and did-disappear calls wait until executeRunLoop sees the transition finish.
		if (newScene == scene)
			return;

		sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
		
		final boolean animated = transition != null;
		currentTransition = transition;
		if (scene != null) {
			scene.sceneWillDisappear(animated);
			scene.resignKey();
			if (!animated)
				scene.sceneDidDisappear(false);
			else
				transition.setOutScene(scene);
		}

		scene = newScene;
		if (scene != null) {
			scene.sceneWillAppear(animated);
			scene.becomeKey();
			if (!animated)
				scene.sceneDidAppear(false);
			else
				transition.setInScene(scene);
		}
	}

	/**
	 * Add a Runnable to be run before rendering gets paused.  This will be called in the main (Director's) thread,
	 * unlike runBeforePause, which runs it in the thread where the lifecycle events happen.
	 * 
	 * @param runnable The Runnable to run.
	 */
	public static void runBeforeRenderPause( Runnable runnable )
	{
		renderPauseListeners.addElement(runnable);
	}
	
	/**
	 * Add a Runnable to be run before rendering gets resumed.  This will be called in the main (Director's) thread,
	 * unlike runBeforeResume, which runs it in the thread where the lifecycle events happen.
	 * 
	 * @param runnable The Runnable to run.
	 */
	public static void runBeforeRenderResume( Runnable runnable )
	{
		renderResumeListeners.addElement(runnable);
	}
	
	public static void runOnMainThread( Runnable runnable )
	{
		synchronized (scheduledRunnables) {
			scheduledRunnables.addElement(runnable);
		}
	}

	private static void runScheduledRunnables()
	{
		// Runnables run while this lock is held, so runOnMainThread from another thread blocks
		// until they finish. A runnable that schedules another one (same thread, reentrant lock)
		// adds it to the fresh vector, so it runs next frame.
		synchronized (scheduledRunnables) {
			Vector tmp = scheduledRunnables;
			scheduledRunnables = newScheduledRunnables;
			newScheduledRunnables = tmp;
			int count = newScheduledRunnables.size();
			for (int i = 0; i < count; i++) {
				Runnable r = (Runnable)newScheduledRunnables.elementAt(i);
				r.run();
			}
			newScheduledRunnables.removeAllElements();
		}
	}

	public static void setInitialScreenImage(Object obj)
	{
	}

	public static void setMainAndOverlaySceneStatus( boolean mainEvents, boolean mainUpdates, boolean overEvents, boolean overUpdates )
	{
		setMainSceneReceivesEvents(mainEvents);
		setMainSceneReceivesUpdates(mainUpdates);
		setOverlaySceneReceivesEvents(overEvents);
		setOverlaySceneReceivesUpdates(overUpdates);
	}

	/**
	 * Set whether the main scene (assuming that there is an overlay scene)
	 * responds to events. This should be called with value true at the same
	 * number of times as it is called with value false if the main scene is to
	 * be considered inactive.
	 * 
	 * @param flag Whether to treate the main scene as active or not.
	 */
	public static void setMainSceneReceivesEvents( boolean flag )
	{
		if (flag) {
			mainEvents++;
			// Forwarding to the main scene changes only on the transitions between 0 and 1. The
			// count starts at 1, so one false call turns it off.
			if (overlayScene != null && mainEvents == 1)
				overlayScene.setSendEventsToMainScene(true);
		} else {
			mainEvents--;
			if (overlayScene != null && mainEvents == 0)
				overlayScene.setSendEventsToMainScene(false);
		}
	}

	/**
	 * Set whether the main scene (assuming that there is an overlay scene) is
	 * informed of update events. This should be called with value true at the
	 * same number of times as it is called with value false if the main scene
	 * is to be considered inactive.
	 * 
	 * @param flag Whether to treat the main scene as active or not.
	 */
	public static void setMainSceneReceivesUpdates( boolean flag )
	{
		if (flag) {
			mainUpdates++;
		} else {
			mainUpdates--;
		}
	}

	/**
	 * Set the targeted framerate at which Concrete Engine tries to render. If the CPU
	 * doesn't have time to draw the scene fast enough, the framerate will get
	 * slower, but by setting this below the target of 60fps, the CPU will give
	 * up the CPU to other threads when it has idle time after being faster than
	 * the target frame rate.
	 * 
	 * @param fps The max frame rate, in fps.
	 */
	public static void setMaxFrameRate( float fps )
	{
		targetFrameRate = fps;
		// The counters are reset, so pacing and the FPS measurement start fresh at the new rate.
		timeSinceFrameCountStart = 0;
		frameCount = 0;
	}
	
	/**
	 * Set the maximum acceptable value for dt.  If a long delay between frames happens (e.g. because of a background process), dt 
	 * can become rather large, which can cause some peculiar behavior in various animations. By default, dt is capped at 1/15th 
	 * of a second.
	 * 
	 * @param seconds The maximum value for dt.
	 */
	public static void setMaximumDT(float seconds) {
		maximumDT  = seconds;
	}

	public static void setNeeds3D( boolean requested )
	{
		if ( chooser == null )
			chooser = ConfigChooser.create();
		chooser.needDepthBuffer = requested;
	}

	/**
	 * Set whether the overlay scene (assuming that there is one) responds to
	 * events. This should be called with value true at the same number of times
	 * as it is called with value false if the main scene is to be considered
	 * inactive.
	 * 
	 * @param flag Whether to treate the main scene as active or not.
	 */
	public static void setOverlaySceneReceivesEvents( boolean flag )
	{
		if (flag)
			overEvents++;
		else
			overEvents--;
	}

	/**
	 * Set whether the overlay scene (assuming that there is one) is informed of
	 * update events. This should be called with value true at the same number
	 * of times as it is called with value false if the main scene is to be
	 * considered inactive.
	 * 
	 * @param flag Whether to treat the main scene as active or not.
	 */
	public static void setOverlaySceneReceivesUpdates( boolean flag )
	{
		if (flag)
			overUpdates++;
		else
			overUpdates--;
	}
	
	/**
	 * Whether the GL context is destroyed when the app is paused, so that textures are not leaked when the context is lost.
	 * The setting is kept in the shared preferences.
	 */
	private static boolean preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive;
	private static void setPreventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive(
			boolean preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
		// Preferences are written only when the value changes.
		if (preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive != Director.preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
			if (preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
				System.out.println("Activating hack to always destroy context on pausing to prevent lost contexts from leaking.");
			}
			Director.preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive = preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive;
			Preferences prefs = Preferences.getSharedPreferences();
			prefs.set("destroyContextOnDeactivate", preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive);
			prefs.savePreferences();
		}
	}

	public static void setRequiredStencilBits( int value ) {
		if ( chooser == null )
			chooser = ConfigChooser.create();
		chooser.needStencilBits = value;
	}

	public static void setSceneStack( Stack newSceneStack )
	{
		setSceneStack(newSceneStack, null);
	}

	public static void setSceneStack( Stack newSceneStack, Transition transition )
	{
		// The last element becomes the current scene and the rest become the stack. The stack is
		// cleared before lastElement, which throws NoSuchElementException when the new stack is
		// empty.
		int lastIndex = newSceneStack.size() - 1;
		sceneStack.removeAllElements();
		for ( int i = 0; i < lastIndex; i++ )
			sceneStack.addElement(newSceneStack.elementAt(i));
		Scene newScene = (Scene)newSceneStack.lastElement();
		if ( newScene != scene )
			replaceScene(newScene, transition);
	}

	public static void setScreenOrientation( int orientation )
	{
		if ( orientation == 0 )
			throw new IllegalArgumentException("Invalid orientation specified.");

		// Before the view exists, the request is remembered and applied again at the end of
		// initializeWithApplication.
		if (glView == null)
			requestedScreenOrientation = orientation;

		boolean turnPortrait = (orientation & 0x20) == 0;
		boolean turnLandscape = (orientation & 0x10) == 0;
		// Masking out the PORTRAIT (0x20) and LANDSCAPE (0x10) flags leaves only the UP/RIGHT/LEFT
		// bits.
		int rotation = orientation & ~0x30;

		if (turnPortrait && (rotation == ORIENTATION_UP && !isOrientationUpPortrait() || (rotation & 0x01) == 0 && isOrientationUpPortrait())) {
			if (screenSize != null && screenSize.width < screenSize.height) {
				// screenSize is changed in place, so every holder of this object sees the swap.
				// For example, ORIENTATION_RIGHT (2) alone has the PORTRAIT bit 0x20 clear and
				// rotation bit 0 clear, so a 320x480 size becomes 480x320.
				int width = screenSize.width;
				screenSize.width = screenSize.height;
				screenSize.height = width;
				fadeView.setSize(screenSize.width, screenSize.height);
			}
		} 
		else if (turnLandscape && (rotation == ORIENTATION_UP && isOrientationUpPortrait() || (rotation & 0x01) == 0 && !isOrientationUpPortrait())) {
			if (screenSize != null && screenSize.height < screenSize.width) {
				int width = screenSize.width;
				screenSize.width = screenSize.height;
				screenSize.height = width;
				fadeView.setSize(screenSize.width, screenSize.height);
			}
		}
	}

	public static void setShowFPS( boolean showFPS )
	{
		Director.showFPS = showFPS;
	}

	public static void showKeyboard()
	{
		if (glView != null) {
			InputMethodManager imm = (InputMethodManager)ConcreteApplication.getConcreteApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(glView, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Called after the Director has been initialized. Makes the processing
	 * loop start from scratch after having been initialized.
	 */
	public static void start()
	{
		if (!running) {
			// The guard makes repeated calls start only one Director thread. That thread starts
			// the render thread and waits until the first surface is created.
			running = true;
			directorThread = new Thread("Director Thread") {
				public void run() {
					runRenderThread();
					synchronized (renderer) {
						while (!renderer.initialized) {
							try {
								renderer.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					while (running) {
						executeRunLoop();
					}

				}

			};
			directorThread.start();
		}
	}
	
	/**
	 * Called by the input handler thread to stop processing game logic so that it can do real work and collect input events
	 * on its own thread.  This must be called from the input thread so that we know who is going to be handing input events.
	 */
	public static void startRunningInputHandlerThead()
	{
		if (Thread.currentThread() != directorThread) {
			throw new IllegalStateException("Cannot start running the input handler thread from anywhere but the input handler thread");
		}
		
		
		if (tempEventQueues == null) {
			// If we need to do this, we must have multiple levels of setting up input threads.  Keep a
			// stack of where we've come from so we can restore that state in stopRunningInputHandlerThread.
			tempEventQueues = new Stack();
		}
		tempEventQueues.push(eventQueue);
		tempEventQueues.push(eventQueueSwap);
		
		eventQueue = new Vector();
		eventQueueSwap = new Vector();
		
		int myThreadCount = ++runInputHandlerThreadCount;
		
		// This runs a nested run loop on the Director thread with fresh event queues.
		// stopRunningInputHandlerThread decrements the shared count, which ends only the innermost
		// loop. Each nesting level saves two vectors, restored in reverse push order.
		while (myThreadCount == runInputHandlerThreadCount) {
			executeRunLoop();
		}
		
		eventQueueSwap = (Vector)tempEventQueues.pop();
		eventQueue = (Vector)tempEventQueues.pop();

		if (tempEventQueues.size() == 0) {
			// If we're done with input handler threads, don't hang onto the queue stack anymore.
			tempEventQueues = null;
		}
	}
	
	/**
	 * Called by the current input handler thread in order to stop collecting input events and resume the main game loop.
	 */
	public static void stopRunningInputHandlerThread() {
		runInputHandlerThreadCount--;
	}
	
	private static int runInputHandlerThreadCount = 0;

	public static int touchOffsetX()
	{
		// This is the offset negated, which maps surface touch coordinates back into screen
		// coordinates.
		return (offsetSize == null) ? 0 : -offsetSize.width;
	}

	public static int touchOffsetY()
	{
		return (offsetSize == null) ? 0 : -offsetSize.height;
	}

	public static boolean usingClicks()
	{
		return false;
	}

	private static Size.Int validateScreenSize(ConcreteApplication application, Size.Int size)
	{
		boolean swapped = false;
		// The size is swapped in place to match the requested orientation. A landscape request
		// with 480x800 gives 800x480. Other orientations pass through unchanged.
		switch ( application.getRequestedOrientation() ) 
		{
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			swapped = size.width < size.height;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			swapped = size.width > size.height;
			break;
		}
		if (swapped) {
			int width = size.width;
			size.width = size.height;
			size.height = width;
		}
		return size;
	}

	private static Director	sharedInstance;
	
	private static final boolean doNotInitializeOpenGL = false;
	private static OverlayScene overlayScene;
	private static final float FPS_CALCULATION_INTERVAL = 1.0f;
	private static int rotatedValue = NOT_ROTATED;
	private static OpenGLStateStack openGLStateStack = new OpenGLStateStack();

	/**
	 * Only the shared instance is created.
	 */
	private Director() {
	}

	public void queueEvent( Event e )
	{
		// Null events are ignored. Events join the queue that dispatchEvents swaps in next.
		if (e != null) {
			synchronized (sharedInstance) {
				eventQueueSwap.addElement(e);
			}
		}
	}
	
	/**
	 * Renderer instance to be given to GLView
	 */
	private static class DirectorRenderer implements Runnable, GLView.Renderer {
		/**
		 * Set to true when the renderer needs to draw a frame.
		 */
		private boolean readyToDraw;
		private boolean failedToDraw;
		
		/**
		 * Set to true when waiting in waitUntilReadyToDraw(). 
		 */
		private boolean waiting;
		
		/**
		 * Set to true when we want the render thread to destroy the surface and terminate the context.
		 */
		protected boolean killContext;
		
		/**
		 * Set to true when we want the render thread to release unused resources and destroy the surface.
		 */
		protected boolean killSurface;
		
		private boolean initialized;
	
		/**
		 * A runnable to run by myself (from the render thread). Should not have to be sync'ed.
		 */
		private Runnable	postRenderRunnable;
		
		private boolean needsReloadResources;
		
		private void exitOnError() {
			ConcreteApplication.getConcreteApplication().exitNoCleanup();
			synchronized(this) {
				// Setting waiting releases callers blocked in waitUntilWaiting even though the
				// render thread is exiting.
				waiting = true;
				this.notifyAll();
			}
		}

		/**
		 * Render the scene in the GL.
		 * 
		 * @param gl
		 *            The GL that is available for drawing
		 */
		private void render( GL10 gl )
		{
			// A transition draws both scenes in place of the current scene. Overlay, fade and FPS
			// label then draw on top in that order.
			if (currentTransition != null)
				currentTransition.render(gl);
			else
				scene.render(gl);
			if (overlayScene != null)
				overlayScene.render(gl);
			fadeView.render(gl);
			if (showFPS) {
				if (fpsLabel == null) {
					Label lbl = new Label("--.- fps");
					fpsLabel = lbl;
				}
				fpsLabel.render(gl);
			}
		}
		
		/**
		 * Block until the render loop has set readyToDraw to true. Since this is the only way an activity or surface pause
		 * can occur, also check to see if we should destroy the surface or context and do it if necessary.
		 * @return True if the GL context is valid and it's ok to draw, false otherwise.
		 */
		private boolean waitUntilReadyToDraw() {
			boolean mustWait;
			
			synchronized (this) {
				mustWait = !readyToDraw;
				waiting = true;
				this.notifyAll();
				// The kill flags are checked only after a wakeup inside this loop, so the surface
				// or context is torn down only while this thread is idle waiting for a frame. If
				// readyToDraw is already true on entry, the loop is skipped and pending flags wait
				// for the next idle period. When both flags are set, killContext wins and
				// killSurface stays set.
				while (mustWait) {
					try {
						wait();
					} catch (InterruptedException e) {
						// Don't Care?
					}
					mustWait = !readyToDraw;
					
					if (killContext) {
						glView.destroySurface();
						glView.terminate();
						killContext = false;
					} else if (killSurface) {
						Texture2D.deleteUnusedTextures();
						VertexBufferObject.flushCache();
						VertexBufferObject.realizeDeferredLoadVBOs();
						glView.destroySurface();
						killSurface = false;
					}
				}
				
				boolean validContext = glView.validateContext();
				waiting = false;
				this.notifyAll();
				
				return validContext;
			}
		}

		public void contextLost(GLView view) {
			// Resources get reloaded the next time the surface is created.
			needsReloadResources = true;
		}

		public void focusChanged(boolean gainedFocus) {
			synchronized (sharedInstance) {
				// Only a real change of focus updates the flag and wakes the run loop.
				if (pausedDueToInactivity == gainedFocus) {
					pausedDueToInactivity = !gainedFocus;
					sharedInstance.notifyAll();
				}
			}
		}

		public void gainedNativeSurface(GLView view) {
			synchronized(sharedInstance) {
				if (pausedDueToNoSurface) {
					pausedDueToNoSurface = false;
					sharedInstance.notifyAll();
				}
			}
		}

		public void render(GLView view) {
			GL10 glm = view.getGL();

			// A different GL object means a new context, so texture, VBO and default GL state are
			// all set up again.
			if (Director.gl != glm) {
				gl = glm;
				Texture2D.initializeWithGL(gl);
				VertexBufferObject.setGL(gl);
				reinitializeGLDefaults = true;
			}
			
			if (reinitializeGLDefaults)
				initializeGLDefaults();
			Texture2D.realizeDeferredLoadTextures();
			VertexBufferObject.realizeDeferredLoadVBOs();
			render(view.getGL());
			
			// A post-render runnable replaces the buffer swap for that frame, so frames drawn for
			// screenshots or profiling are never presented. It runs once and is then cleared.
			if (postRenderRunnable != null) {
				postRenderRunnable.run();
				postRenderRunnable = null;
			} else if (!view.swapBuffers()) {
				System.out.println("detected context loss when swapping buffers");
				view.cleanUpAfterLostContext();
			}
		}
		
		/*
		 * Block until the render thread is waiting in waitUntilReadyToDraw().
		 */
		private synchronized void waitUntilWaiting() {
				while (!waiting) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						//Don't Care?
					}
				}
				return;
		}

		public void run()
		{
			glView.validateContext();
			while (true) {
				try {
				// The render thread holds this monitor while it draws, so the Director thread's
				// waits on the renderer only return between frames. readyToDraw is cleared after
				// every attempt, whether or not it drew. That is what releases the Director's wait
				// even when there is no valid context.
				synchronized(this) {
					if (waitUntilReadyToDraw()) {
						failedToDraw = false;
						glView.render();
					}
					else {
						failedToDraw = true;
					}
					setReadyToDraw(false);
				}
				}
				catch (Throwable e) {
					if (e instanceof OutOfMemoryError) {
						System.err.println("Application out of memory. Dumping texture cache.");
						Texture2D.dumpCacheContents();
					}
					
					if (!ConcreteApplication.getConcreteApplication().shouldContinueAfterUnhandledException(e)) {
						exitOnError();
						return;
					}
				}
			}
		}

		public void setReadyToDraw( boolean readyToDraw )
		{
			synchronized(this) {
				// Waiters are notified only when the value actually changes.
				if (this.readyToDraw != readyToDraw)
				{
					this.readyToDraw = readyToDraw;
					notifyAll();
				}
			}
		}

		public void setRunPostRender( Runnable runnable )
		{
			this.postRenderRunnable = runnable;
		}

		public void surfaceChanged(GLView view, int width, int height) {
			reinitializeGLDefaults = true;
		}

		public void surfaceCreated(GLView view) {
			synchronized (this) {
				// This releases the Director thread, which waits for initialized before its first
				// run loop.
				initialized = true;
				notifyAll();
			}
			
			// After a context loss, the destroy-on-pause setting is turned on and persisted, and
			// textures are reloaded.
			if (needsReloadResources) {
				setPreventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive(true);
				Texture2D.contextLost();
				needsReloadResources = false;
			}
		}

		public void willLoseNativeSurface(GLView view) {
			/*
			 * Always stop rendering if we no longer have a surface.
			 */
			synchronized(sharedInstance) {
				// The pause flag is set before waiting, so the run loop asks for no more frames
				// while the surface is going away.
				pausedDueToNoSurface = true;
			}
			// Wait for the renderer thread to return to its wait so the surface can be destroyed safely.
			waitUntilWaiting();
		}

	}
	
	private static class TextureImageFactory implements Image.ImageFactory {
		public Image createImage(Object nativeObject) {
			if (nativeObject instanceof Bitmap) {
				Texture2D tex = Texture2D.createThrowawayTextureFromBitmap((Bitmap)nativeObject);
				return new TextureImage(tex);
			}
			else if (nativeObject instanceof Texture2D) {
				return new TextureImage((Texture2D)nativeObject);
			}
			else {
				// Only Bitmap and Texture2D are accepted.
				throw new IllegalArgumentException("Unknown/unsupported native object for createImage: " + nativeObject);
			}
		}

		public Image createImage(String nativeParameter, LayoutDictionary attrs) {
			Texture2D texture = Texture2D.createTextureFromFile(nativeParameter, attrs);
			return new TextureImage(texture);
		}
	}

}
