package com.welronix.ui;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

abstract class GLConfiguration implements GLView.EGLConfigChooser {

	static final String [] configAttributeNames = {
		"EGL_BUFFER_SIZE",
		"EGL_RED_SIZE",
		"EGL_GREEN_SIZE",
		"EGL_BLUE_SIZE",
		"EGL_ALPHA_SIZE",
		"EGL_CONFIG_CAVEAT",
		"EGL_CONFIG_ID",
		"EGL_DEPTH_SIZE",
		"EGL_LEVEL",
		"EGL_MAX_PBUFFER_WIDTH",
		"EGL_MAX_PBUFFER_HEIGHT",
		"EGL_MAX_PBUFFER_PIXELS",
		"EGL_NATIVE_RENDERABLE",
		"EGL_NATIVE_VISUAL_ID",
		"EGL_NATIVE_VISUAL_TYPE",
		"EGL_SAMPLES",
		"EGL_STENCIL_SIZE",
		"EGL_SURFACE_TYPE",
		"EGL_TRANSPARENT_TYPE",
		"EGL_TRANSPARENT_RED_VALUE",
		"EGL_TRANSPARENT_GREEN_VALUE",
		"EGL_TRANSPARENT_BLUE_VALUE"
	};
	static final int [] configAttributes = {
		EGL10.EGL_BUFFER_SIZE,
		EGL10.EGL_RED_SIZE,
		EGL10.EGL_GREEN_SIZE,
		EGL10.EGL_BLUE_SIZE,
		EGL10.EGL_ALPHA_SIZE,
		EGL10.EGL_CONFIG_CAVEAT,
		EGL10.EGL_CONFIG_ID,
		EGL10.EGL_DEPTH_SIZE,
		EGL10.EGL_LEVEL,
		EGL10.EGL_MAX_PBUFFER_WIDTH,
		EGL10.EGL_MAX_PBUFFER_HEIGHT,
		EGL10.EGL_MAX_PBUFFER_PIXELS,
		EGL10.EGL_NATIVE_RENDERABLE,
		EGL10.EGL_NATIVE_VISUAL_ID,
		EGL10.EGL_NATIVE_VISUAL_TYPE,
		EGL10.EGL_SAMPLES,
		EGL10.EGL_STENCIL_SIZE,
		EGL10.EGL_SURFACE_TYPE,
		EGL10.EGL_TRANSPARENT_TYPE,
		EGL10.EGL_TRANSPARENT_RED_VALUE,
		EGL10.EGL_TRANSPARENT_GREEN_VALUE,
		EGL10.EGL_TRANSPARENT_BLUE_VALUE
	};
	
	public int textureFilter = GL10.GL_LINEAR;
	public boolean useFloatVerticesAndByteNormals = true;
	/**
	 * If this is true, vertex buffer objects will be used for rendering. Whether this actually
	 * happens may depend on the implementation or the renderer class.
	 */
	public boolean vbosEnabled = true;


	/**
	 * Indicates that the renderer is hardware-accelerated. See {@link #rendererClass}.
	 */
	public final static int RENDERER_CLASS_HARDWARE = 1;
	/**
	 * Indicates that the renderer is a software implementation. See {@link #rendererClass}.
	 */
	public final static int RENDERER_CLASS_SOFTWARE = 0;

	/**
	 * This indicates whether the GL renderer has a hardware or software implementation. The possible
	 * values for this are {@link #RENDERER_CLASS_HARDWARE} and {@link #RENDERER_CLASS_SOFTWARE}.
	 * Defaults to {@link #RENDERER_CLASS_HARDWARE}. It is set to {@link #RENDERER_CLASS_SOFTWARE}
	 * by {@link #chooseConfig(EGL10, EGLDisplay)} if the chosen configuration is a slow one.
	 */
	public int rendererClass = RENDERER_CLASS_HARDWARE;

	public abstract void setupTextureLimits(int width, int height);
	
	private int properties[] = new int[] {EGL10.EGL_RED_SIZE,
			EGL10.EGL_GREEN_SIZE,
			EGL10.EGL_BLUE_SIZE,
			EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_DEPTH_SIZE,
			EGL10.EGL_STENCIL_SIZE,
			EGL10.EGL_CONFIG_CAVEAT};
	private int maxValues[] = new int[] {5, 6, 5, Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MAX_VALUE, Integer.MAX_VALUE};
	private int minValues[] = new int[]{4, 4, 4, Integer.MIN_VALUE, Integer.MIN_VALUE,
			Integer.MIN_VALUE, Integer.MIN_VALUE};
	private int targetValues[] = new int[]{5, 6, 5, 0, 0, 0, EGL10.EGL_NONE};
	private int actualValues[] = new int[] {-1, -1, -1, -1, -1, -1, -1};

	/**
	 * Configures the maximum acceptable values for this ConfigChooser.
	 * @param attribute The attribute which will be set. Currently supported values are 
	 * <ul>
	 * <li><code>EGL10.EGL_STENCIL_SIZE</code></li>
	 * <li><code>EGL10.EGL_DEPTH_SIZE</code></li>
	 * <li><code>EGL10.EGL_RED_SIZE</code></li>
	 * <li><code>EGL10.EGL_GREEN_SIZE</code></li>
	 * <li><code>EGL10.EGL_BLUE_SIZE</code></li>
	 * <li><code>EGL10.EGL_ALPHA_SIZE</code></li>
	 * <li><code>EGL10.EGL_CONFIG_CAVEAT</code></li>
	 * </ul>
	 * @param value The maximum acceptable value for attribute
	 * @throws IllegalArgumentException if {@code attribute} is not in the above list
	 */
	public void setMaxValue(int attribute, int value) {
		for (int i = 0; i < properties.length; i++) {
			if (properties[i] == attribute) {
				maxValues[i] = value;
				return;
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + attribute + " is not supported.");
	}

	/**
	 * Configures the minimum acceptable values for this ConfigChooser. The inteface default
	 * values work for most systems, so if you're not sure which values to set,
	 * don't set any of them.
	 * @param attribute The attribute which will be set. Currently supported values are 
	 * <ul>
	 * <li><code>EGL10.EGL_STENCIL_SIZE</code></li>
	 * <li><code>EGL10.EGL_DEPTH_SIZE</code></li>
	 * <li><code>EGL10.EGL_RED_SIZE</code></li>
	 * <li><code>EGL10.EGL_GREEN_SIZE</code></li>
	 * <li><code>EGL10.EGL_BLUE_SIZE</code></li>
	 * <li><code>EGL10.EGL_ALPHA_SIZE</code></li>
	 * <li><code>EGL10.EGL_CONFIG_CAVEAT</code></li>
	 * </ul>
	 * @param value The minimum acceptable value for attribute
	 * @throws IllegalArgumentException if {@code attribute} is not in the above list
	 */
	public void setMinValue(int attribute, int value) {
		for (int i = 0; i < properties.length; i++) {
			if (properties[i] == attribute) {
				minValues[i] = value;
				return;
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + attribute + " is not supported.");
	}

	/**
	 * Configures the target values for this ConfigChooser. The inteface default
	 * values work for most systems, so if you're not sure which values to set,
	 * don't set any of them.
	 * @param attribute The attribute which will be set. Currently supported values are 
	 * <ul>
	 * <li><code>EGL10.EGL_STENCIL_SIZE</code></li>
	 * <li><code>EGL10.EGL_DEPTH_SIZE</code></li>
	 * <li><code>EGL10.EGL_RED_SIZE</code></li>
	 * <li><code>EGL10.EGL_GREEN_SIZE</code></li>
	 * <li><code>EGL10.EGL_BLUE_SIZE</code></li>
	 * <li><code>EGL10.EGL_ALPHA_SIZE</code></li>
	 * <li><code>EGL10.EGL_CONFIG_CAVEAT</code></li>
	 * </ul>
	 * @param value The target value for attribute
	 * @throws IllegalArgumentException if {@code attribute} is not in the above list
	 */
	public void setTargetValue(int attribute, int value) {
		for (int i = 0; i < properties.length; i++) {
			if (properties[i] == attribute) {
				targetValues[i] = value;
				return;
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + attribute + " is not supported.");
	}

	/**
	 * Returns the value of the specified attribute in the configuration chosen by
	 * {@link #chooseConfig(EGL10, EGLDisplay)}, or -1 if it is not known.
	 * @param attribute The attribute to query. Currently supported values are 
	 * <ul>
	 * <li><code>EGL10.EGL_STENCIL_SIZE</code></li>
	 * <li><code>EGL10.EGL_DEPTH_SIZE</code></li>
	 * <li><code>EGL10.EGL_RED_SIZE</code></li>
	 * <li><code>EGL10.EGL_GREEN_SIZE</code></li>
	 * <li><code>EGL10.EGL_BLUE_SIZE</code></li>
	 * <li><code>EGL10.EGL_ALPHA_SIZE</code></li>
	 * <li><code>EGL10.EGL_CONFIG_CAVEAT</code></li>
	 * </ul>
	 * @return The actual value for {@code attribute}
	 * @throws IllegalArgumentException if {@code attribute} is not in the above list
	 */
	public int getActualValue(int attribute) {
		for (int i = 0; i < properties.length; i++) {
			if (properties[i] == attribute) {
				return actualValues[i];
			}
		}
		throw new IllegalArgumentException("Configuring attribute " + attribute + " is not supported.");
	}
	/**
	 * Configures default target values. This method is called by
	 * {@link #chooseConfig(EGL10, EGLDisplay)}. Call this if you want to 
	 * run that method but not overwrite the target and agreeable values
	 * for a particular attribute.
	 * 
	 * For example, suppose there is a device with a single OpenGLES configuration
	 * with stencil size = 4. By default, the target value for EGL_STENCIL_SIZE is 0.
	 * You can overwrite this (probably in your Configuration subclass) and then call
	 * this method:
	 * 
	 * <code><pre>
	 * protected void setupTargetValues() {
	 * 	 setTargetValue(EGL10.EGL_STENCIL_SIZE, 4);
	 *   setMinValue(EGL10.EGL_STENCIL_SIZE, 4);
	 *	 super.setupTargetValues();
	 * }
	 * </pre></code>
	 */
	protected void setupTargetValues() {
		setTargetValue(EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? 16 : 0);
		setTargetValue(EGL10.EGL_STENCIL_SIZE, needStencilBits);

	}


	/**
	 * True if a depth buffer is required. When set, the target value for
	 * EGL10.EGL_DEPTH_SIZE is 16 instead of 0.
	 */
	public boolean needDepthBuffer;

	/**
	 * This is the same as setTargetValue(EGL10.EGL_STENCIL_SIZE, stencilSize);
	 * This controls whether a stencil buffer is necessary.
	 */
	public int needStencilBits = 0;
	
	/**
	 * Override this to change the configuration attributes that cannot be relaxed
	 * when the list returned by getConfigAttributes is relaxed if no matching 
	 * configurations are found.
	 * 
	 * The default implementation returns false if {@code attribute} is EGL_STENCIL_SIZE,
	 * and true for anything else.
	 * 
	 * @param attribute
	 * @return
	 */
	protected boolean isAttributeAbsolutelyNecessary(int attribute) {
		switch (attribute) {
		case EGL10.EGL_STENCIL_SIZE:
			return false;
		}
		return true;
	}
	
	/**
	 * Called if eglChooseConfig succeeded but returned no configurations.
	 */
	protected void eglChooseConfigReturnedNoConfigurations() {}
	
	/**
	 * Called if {@link #chooseConfig(EGL10, EGLDisplay)} found no acceptable EGL configurations,
	 * before the restrictions are relaxed. Subclasses can override this to react to the error.
	 */
	protected void noGoodMatches() {}
	
	/**
	 * This method returns the list of attributes passed to eglChooseConfig. If you are
	 * not sure exactly what most of these values do, don't change them. Again, the 
	 * default list works for most systems.
	 * 
	 * If you modify this list, be sure it is terminated with EGL_NONE.
	 */
	protected int[] getConfigAttributes() {
		return new int [] {
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_BLUE_SIZE, 4,
			EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
			EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? -1 : 0,
			EGL10.EGL_STENCIL_SIZE, needStencilBits,
			EGL10.EGL_NONE
		};

	}

	private int chooseBestMatchingConfiguration(EGL10 egl, EGLDisplay display, int []value, int numConfig, EGLConfig []configs) {
		int bestMatchingConfig = -1;
		int longestMatch = Integer.MAX_VALUE;
		for (int i = 0; i < numConfig; i++) {
			// Rate each configuration by measuring the difference from each
			// desired value. Lower scores are better.
			int score = 0;
			for (int j = 0; j < properties.length; j++) {
				
				if (egl.eglGetConfigAttrib(display, configs[i], properties[j], value)) {
					
					int realValue = value[0];
					if (realValue < minValues[j]) { // too low. Ignore this one
						score = Integer.MAX_VALUE;
						break;
					}
					if (realValue > maxValues[j]) { // too high. Also ignore.
						score = Integer.MAX_VALUE;
						break;
					}
					score += Math.abs(targetValues[j] - realValue);
				}
				else {
					System.out.println("Couldn't get value of " + properties[j] + ". Ignoring.");
				}
			}

			if (score < longestMatch) {
				longestMatch = score;
				bestMatchingConfig = i;
			}
		}
		return bestMatchingConfig;
	}
	private boolean makeRestrictionsBroader(int[] ret) {
		boolean ignoredSomething = false;
		int j = 0; // where to copy to

		for (int i = 2; i < ret.length; i += 2) {
			if (isAttributeAbsolutelyNecessary(ret[j])) {
				j += 2;
			} else {
				ignoredSomething = true;
			}
			ret[j] = ret[i];
			if (i+1 < ret.length) {
				ret[j+1] = ret[i+1];
			}
		}
		return ignoredSomething;
	}
	
	private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
		int []value = new int[1];
		for (int i = 0; i < configAttributes.length; i++) {
			boolean supported = egl.eglGetConfigAttrib(display, config, configAttributes[i], value);
			System.out.println("\t" + configAttributeNames[i] + " = " + (supported ? String.valueOf(value[0]) : "<unavailable>"));
		}
	}
	private void printConfigAttributes(int []attribs) {
		for (int i = 0; i < attribs.length - 1 && attribs[i] != EGL10.EGL_NONE; i += 2) {
			String name;
			int index = -1;
			for (int j = 0; j < configAttributes.length; j++) {
				if (attribs[i] == configAttributes[j]) {
					index = j;
					break;
				}
			}
			if (index == -1) {
				name = "<Unknown Attribute>";
			}
			else {
				name = configAttributeNames[index];
			}
			System.out.println("\t" + name + " = " + attribs[i+1]);
		}
	}
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int []ret = getConfigAttributes();

		setupTargetValues();

		int [] value = new int[1];

		if (!egl.eglChooseConfig(display, ret, null, 10000, value)) {
			throw new RuntimeException("eglChooseConfig failed: " + egl.eglGetError());
		}

		int numConfig;

		while (value[0] == 0) { // no matching configs
			eglChooseConfigReturnedNoConfigurations();
			// Relax the restrictions and try again.
			if (!makeRestrictionsBroader(ret)) break;
			if (!egl.eglChooseConfig(display, ret, null, 10000, value)) {
				throw new RuntimeException("second eglChooseConfig failed: " + egl.eglGetError());
			}
		}
		
		if (value[0] == 0) {
			egl.eglGetConfigs(display, null, 10000, value);
			int configurationCount = value[0];
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("eglChooseConfig returned no valid configs.\nActual number of configurations available: ").append(configurationCount);
			if (configurationCount > 32) configurationCount = 32;
			EGLConfig configs[] = new EGLConfig[configurationCount];
			egl.eglGetConfigs(display, configs, configurationCount, value);
			egl.eglGetConfigs(display, configs, configurationCount, value);
			System.out.println("requested attributes:");
			printConfigAttributes(ret);
			System.out.println("Available configurations:");
			for (int i = 0; i < configurationCount; i++) {
				System.out.println("===CONFIGURATION #" + (i+1) + "===");
				printConfig(egl, display, configs[i]);
			}
			throw new RuntimeException(errorMessage.toString());
		}
		
		numConfig = value[0];

		if (numConfig > 32) {
			System.out.println("too many matching configurations - clipping to 32");
			numConfig = 32;
		}

		EGLConfig configs [] = new EGLConfig[numConfig];

		egl.eglChooseConfig(display, ret, configs, numConfig, value);

		int bestMatchingConfig = chooseBestMatchingConfiguration(egl, display, value, numConfig, configs);
		while (bestMatchingConfig == -1) {		
			noGoodMatches();
			if (makeRestrictionsBroader(ret)) {
				egl.eglChooseConfig(display, ret, configs, numConfig, value);
				bestMatchingConfig = chooseBestMatchingConfiguration(egl, display, value, numConfig, configs);					
			}
			else break;
		}

		if (bestMatchingConfig == -1) {
			System.out.println("No matching configuration found: (" + numConfig + " configurations matched by eglChooseConfig)");
			for (int i = 0; i < numConfig; i++) {
				System.out.println("===CONFIGURATION #" + (i+1) + "===");
				printConfig(egl, display, configs[i]);
			}
			throw new RuntimeException("No usable configurations. Can't continue.");
		}
		
		for (int i = 0; i < properties.length; i++) {
			if (egl.eglGetConfigAttrib(display, configs[bestMatchingConfig], properties[i], value)) {
				actualValues[i] = value[0];
			}
			else {
				System.out.println("Couldn't get value of " + properties[i] + ". Ignoring.");
			}
		}

		egl.eglGetConfigAttrib(display, configs[bestMatchingConfig], EGL10.EGL_CONFIG_CAVEAT, value);

		if (value[0] == EGL10.EGL_SLOW_CONFIG) {
			rendererClass = RENDERER_CLASS_SOFTWARE;
		}

		return configs[bestMatchingConfig];
	}
}
