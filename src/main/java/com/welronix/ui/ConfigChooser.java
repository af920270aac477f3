/*
 * Picks an EGL configuration chooser for the running device by testing Build.DEVICE, Build.MODEL
 * and the SDK string in a fixed order, and the first match wins. Each variant adjusts the base
 * chooser's attribute targets and ranges, its eglChooseConfig attribute list, or flags such as
 * texture filter, vertex format, VBO use and renderer class.
 */
package com.welronix.ui;

import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class ConfigChooser {
	private static class AndroidGLConfiguration extends GLConfiguration {

		@Override
		public void setupTextureLimits(int width, int height) {
			// Either side above 480 selects the larger limits; for example, 480x800 gets 19000000
			// and 21000000. In both branches the second limit is 2000000 above the first.
			if (width > 480 || height > 480) {
				Texture2D.setAutoDeleteUnusedTexturesByteLimit(19000000);
				Texture2D.setAutoGCAndDeleteUnusedTexturesByteLimit(21000000);
			}
			else {
				Texture2D.setAutoDeleteUnusedTexturesByteLimit(11000000);
				Texture2D.setAutoGCAndDeleteUnusedTexturesByteLimit(13000000);
			}
		}
		
	}

	
	private static class MomentChooser extends AndroidGLConfiguration {
		@Override
		protected void setupTargetValues() {
			// Replaces the base setup without calling it and adds a stencil minimum equal to the
			// stencil target.
			setTargetValue(EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? 16 : 0);
			setTargetValue(EGL10.EGL_STENCIL_SIZE, needStencilBits);
			setMinValue(EGL10.EGL_STENCIL_SIZE, needStencilBits);
		}
		@Override
		protected int[] getConfigAttributes() {
			// Unlike the base list, this list asks eglChooseConfig for no depth or stencil size.
			return new int[] {
					EGL10.EGL_RED_SIZE, 4,
					EGL10.EGL_GREEN_SIZE, 4,
					EGL10.EGL_BLUE_SIZE, 4,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_NONE
				};
		}
		public MomentChooser() {
			textureFilter = GL10.GL_NEAREST;
			useFloatVerticesAndByteNormals = true;
			// Marked as a software renderer up front, whatever caveat the chosen configuration
			// reports.
			rendererClass = RENDERER_CLASS_SOFTWARE;
		}
	}
	
	private static class GalaxyChooser extends AndroidGLConfiguration{
		public GalaxyChooser() {
			setMaxValue(EGL10.EGL_DEPTH_SIZE, 16);
			setMinValue(EGL10.EGL_DEPTH_SIZE, 16);
			setTargetValue(EGL10.EGL_DEPTH_SIZE, 16);
			useFloatVerticesAndByteNormals = true;
		}
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Must be set before super.chooseConfig, which runs setupTargetValues and would
			// otherwise write a depth target of 0 over the constructor's 16.
			needDepthBuffer = true;
			return super.chooseConfig(egl, display);
		}
	}
	
	public static GLConfiguration create() {
		System.out.println("Select configuration for: " + Build.DEVICE + "/" + Build.MODEL + "; API:" + Build.VERSION.SDK);
		GLConfiguration ret;
		// Device checks come before the model and SDK checks, so a matched device never reaches
		// them.
		if (Build.DEVICE.equals("SPH-M900")) {
			System.out.println("\"Moment\" detected - disabling interpolation");
			ret = new MomentChooser();

		}
		else if (Build.DEVICE.equals("SPH-M910")) {
			System.out.println("\"Intercept\" detected - disabling interpolation");
			ret = new MomentChooser();

		}
		else if (Build.DEVICE.equals("GT-I5700") || Build.DEVICE.equals("GT-I7500")) {
			System.out.println("\"Galaxy\" detected - forcing 16-bit depth buffer");
			ret = new GalaxyChooser();

		}
		else if (Build.MODEL.equals("Droid")) {
			System.out.println("\"Droid\" detected - requesting 24-bit depth buffer");
			ret = new AndroidGLConfiguration() {
				@Override
				protected void setupTargetValues() {
					// POTENTIAL ISSUE
					// how will the app handle when 24-bit is set but not available?
					super.setupTargetValues();
					// Runs after super, so 24 replaces the 0 or 16 the base writes.
					setTargetValue(EGL10.EGL_DEPTH_SIZE, 24);
				}		
			};
			ret.useFloatVerticesAndByteNormals = false;
		}
		else if(Build.VERSION.SDK.equals("3")){
			System.out.println("1.5 detected - disabling VBOs");
			ret = new AndroidGLConfiguration();
			ret.vbosEnabled = false;
			
		}
		else {
			System.out.println("Choosing generic configuration for recent devices");
			ret = new AndroidGLConfiguration();
		}
		return ret;
	}
}
