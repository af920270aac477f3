/*
 * Renders a 3D scene of Object3D children inside this view's 2D rectangle. It keeps a camera made
 * of an eye, a target and an up vector, builds a perspective projection and a look-at view matrix,
 * and pushes its own OpenGL state around the drawing of its children. render recomputes the view
 * matrix only while cameraMoved is set, and resetViewport marks the projection stale. Touches are
 * matched to children by projecting their bounds through projection times modelview. Each touch is
 * then remembered in touchToTouchedTable, so its later moves and its end go to the same child.
 */
package com.welronix.ui;

import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.Touch;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class View3D extends View {

	/**
	 * Static scratch objects are shared by every View3D instance and overwritten on each use, so
	 * no object is allocated per frame or per hit test.
	 */
	private static final Rect viewportTempRect = new Rect.Float();
	private static final Point3D tempPoint3D = new Point3D();
	private static final Point.Int tempPoint = new Point.Int(0, 0);

	// for hit testing
	private static final float[] trans = new float[16];
	/**
	 * viewArray holds this view's x, y, width and height, and is passed with trans to children
	 * when their bounds are projected. depthOut carries the nearest depth across the children
	 * tested in hitTestChildren.
	 */
	private static final int[] viewArray = new int[4];
	private static final float[] depthOut = new float[1];
	/**
	 * How the eye and target fields are read depends on targetRelative and cameraRelative, which
	 * render resolves in that order.
	 */
	private float cameraX = 0.0f;
	private float cameraY = 0.0f;
	private float cameraZ = 0.0f;
	private float cameraTargetX = 0.0f;
	private float cameraTargetY = 0.0f;
	private float cameraTargetZ = -1.0f;
	/**
	 * When targetRelative is set the target is an offset from the eye. When cameraRelative is set
	 * the eye is an offset from the target. targetRelative is checked first.
	 */
	private boolean targetRelative = true;
	private boolean cameraRelative = false;
	private boolean cameraMoved = true; // do this the first time!
	/**
	 * Tells children whether the screen rectangles they cached may be stale.
	 */
	private boolean cameraMovedSinceLastHitTest = true;
	/**
	 * Vertical angle in degrees: the projection scales y by f and x by f divided by the aspect
	 * ratio.
	 */
	private float fieldOfViewAngle = 45.0f;
	private float nearClippingPlane = 0.15f;
	private float farClippingPlane = 100.0f;
	private float upX = 0.0f;
	private float upY = 1.0f;
	private float upZ = 0.0f;

	/**
	 * Stays null until setLightLocation is called; render sets GL_LIGHT0's position only when it
	 * is non-null.
	 */
	private float[] light0Location = null;

	/**
	 * Column-major 4x4 matrices for glMultMatrixf. Entries never written stay 0, and both the
	 * perspective layout and the look-at layout rely on that.
	 */
	private float[] projection = new float[16];
	private float[] model = new float[16];
	/**
	 * layout clears viewportValid, and resetViewport sets it only when the rectangle conversion
	 * succeeds.
	 */
	private boolean projectionValid, viewportValid;
	private boolean alwaysResetViewport;

	/**
	 * Kept as a field so resetViewport can update its rectangle; it is also the last changer in
	 * myState.
	 */
	private OpenGLState.ViewportChanger viewportChanger = new OpenGLState.ViewportChanger(0, 0, 0, 0);
	/**
	 * Pushed onto the Director's state stack in render while the children draw, then popped.
	 */
	private OpenGLState myState = new OpenGLState(new OpenGLState.Changer[] { new OpenGLState.ProjectionChanger() {
		public void setProjection(GL10 gl) {
			gl.glLoadIdentity();
			// The perspective matrix is only rebuilt while the projection is marked invalid
			if (!projectionValid) {
				// 0.008726646f is PI / 360: half the angle, in radians
				float f = 1.0f / (float) Math.tan(fieldOfViewAngle * 0.008726646f);
				// With the defaults of 45 degrees, near 0.15 and far 100, f is about 2.414, delta
				// is -99.85, A is about -1.003 and B = 30 / -99.85, about -0.300.
				float delta = nearClippingPlane - farClippingPlane;
				float A = (farClippingPlane + nearClippingPlane) / delta;
				float B = 2 * farClippingPlane * nearClippingPlane / delta;
				// A height of 0 makes the aspect infinite or NaN, so projection[0] becomes 0 or
				// NaN.
				float aspect = (float) getWidth() / (float) getHeight();

				// In column-major order, index 11 is row 4, column 3, which gives w = -z for the
				// perspective divide. Index 14 puts B in the depth row's translation.
				projection[0] = f / aspect;
				projection[5] = f;
				projection[10] = A;
				projection[11] = -1;
				projection[14] = B;
			}
			// Loading the identity first makes this matrix replace the current projection rather
			// than stack onto it.
			gl.glMultMatrixf(projection, 0);
		}
	}, new OpenGLState.CullFacesChanger(true), new OpenGLState.DepthTestChanger(true),
			new OpenGLState.BlendingChanger(false), viewportChanger });

	/**
	 * When set, it overrides the target coordinates with its world position on every frame.
	 */
	private Object3D cameraTargetObject;
	/**
	 * Maps each Touch to the Object3D it first hit, so that later events for that touch skip hit
	 * testing.
	 */
	private Hashtable touchToTouchedTable = new Hashtable();
	/**
	 * Compares with equals, the same way the Hashtable matches its keys.
	 */
	private boolean arrayContains(Touch[] touches, Object touch) {
		for (int i = 0; i < touches.length; i++) {
			if (touches[i].equals(touch)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Drops the entries for touches missing from the event. The keys are collected first and
	 * removed in a second pass, so the table is not changed while its keys are being enumerated.
	 */
	private void cleanTouchToTouchedTable(TouchEvent touchEvent) {
		Touch[] touches = touchEvent.getTouches();
		Enumeration e = touchToTouchedTable.keys();
		Vector toBeRemoved = new Vector();
		while (e.hasMoreElements()) {
			Object touchKey = e.nextElement();
			if (!arrayContains(touches, touchKey)) {
				toBeRemoved.addElement(touchKey);
			}
		}
		int size = toBeRemoved.size();
		for (int i = 0; i < size; i++) {
			touchToTouchedTable.remove(toBeRemoved.elementAt(i));
		}

	}

	public void addChild(Object3D object) {
		addChildNode(object);
	}

	public void addStateChange(OpenGLState.Changer change) {
		myState.addStateChange(change);
	}

	/**
	 * These focus searches return null, so no focus target is ever found through this view.
	 */
	protected View findClosest(View whereToLook) {
		return null;
	}

	public View findClosest(View whereToLook, int xDirection, int yDirection, boolean stateChanged) {
		return null;
	}

	public View findFocusableChild() {
		return isFocusable() && isInteractionEnabled() ? this : null;
	}

	public float getCameraLocationX() {
		return cameraX;
	}

	public float getCameraLocationY() {
		return cameraY;
	}

	public float getCameraLocationZ() {
		return cameraZ;
	}

	public boolean getCameraMoved() {
		return cameraMoved;
	}

	public float getCameraTargetX() {
		return cameraTargetX;
	}

	public float getCameraTargetY() {
		return cameraTargetY;
	}

	public float getCameraTargetZ() {
		return cameraTargetZ;
	}

	public float getFarClippingPlane() {
		return farClippingPlane;
	}

	public float getFieldOfViewAngle() {
		return fieldOfViewAngle;
	}

	/**
	 * Returns the live array. Callers see later camera updates, and anything they write changes
	 * rendering.
	 */
	public float[] getModelView() {
		return model;
	}

	public float getNearClippingPlane() {
		return nearClippingPlane;
	}

	public float[] getProjection() {
		return projection;
	}

	public OpenGLState.Changer getStateChangeForName(int name) {
		return myState.getStateChangeForName(name);
	}

	/**
	 * Builds a new Point3D on each call, so changing it does not move the camera.
	 */
	public Point3D getUp() {
		return new Point3D(upX, upY, upZ);
	}

	boolean hasCameraMovedSinceLastHitTest() {
		return cameraMovedSinceLastHitTest;
	}

	/**
	 * Tests only this view's own rectangle; touchEvent searches the children. The bounds include
	 * both edges, so a view at x 0 with width 100 accepts x from 0 through 100.
	 */
	public View hitTest(float x, float y) {
		if (visible && isInteractionEnabled()) {
			viewArray[0] = getX();
			viewArray[1] = getY();
			viewArray[2] = getWidth();
			viewArray[3] = getHeight();
			if (viewArray[0] <= x && viewArray[0] + viewArray[2] >= x && viewArray[1] <= y
					&& viewArray[1] + viewArray[3] >= y) {
				return this;
			} else
				return null;
		}
		return null;
	}

	public boolean isCameraRelative() {
		return cameraRelative;
	}

	public boolean isTargetRelative() {
		return targetRelative;
	}

	/**
	 * Clearing viewportValid makes the next render recompute the viewport from the new rectangle.
	 */
	protected void layout() {
		super.layout();
		viewportValid = false;
	}

	protected View nextFocus(TrackballEvent event, View bestFocus, Node trackballEventNode) {
		return null;
	}

	/**
	 * Causes the children to recompute their onscreen rectangles. This is normally taken care of automatically, but if
	 * you're doing a test inside an event (like a TouchEvent) and the render loop hasn't happened this frame, it might
	 * be necessary or you'll be testing stale data.
	 */
	public void recomputeHitTestRectangles() {
		viewArray[0] = getX();
		viewArray[1] = getY();
		viewArray[2] = getWidth();
		viewArray[3] = getHeight();

		Vector childNodes = getChildrenNodes();
		int numChildren = childNodes.size();
		// Uses the matrices from the last render. A camera change made after that frame is not
		// reflected here until render runs lookAt again.
		GLUtils.multiplyProjModelView(getProjection(), getModelView(), trans);
		for (int i = 0; i < numChildren; i++) {
			Object3D childView = (Object3D) childNodes.elementAt(i);
			if (childView.isInteractionEnabled())
				childView.getRectWithinView(this, cameraMovedSinceLastHitTest, trans, viewArray);
		}
		// Every interaction-enabled child has now been told about any camera move, so the flag can
		// be cleared.
		cameraMovedSinceLastHitTest = false;
	}

	public void removeStateChangeNamed(int name) {
		myState.removeStateChangeNamed(name);
	}

	public void render(GL10 gl) {
		if (visible) {
			gl.glPushMatrix();

			// The background is drawn with this view's 2D transform t before the 3D state is
			// pushed. nextUID points at the first child during doRender and is restored
			// afterwards.
			if (backgroundColor != null || texture != null) {
				gl.glMultMatrixf(t, 0);
				if (texture != null) {
					gl.glEnable(GL10.GL_TEXTURE_2D);
					texture.bind();
				} else
					gl.glDisable(GL10.GL_TEXTURE_2D);
				if (colored && backgroundColor == null) {
					gl.glColor4f(r, g, b, a);
				}
				int temp = nextUID;
				if (children != null && children.size() > 0) {
					nextUID = ((AbstractRenderableNode) children.elementAt(0)).uid;
				}
				doRender(gl);
				lastUID = uid;
				nextUID = temp;
				if (texture != null)
					texture.unbind();

				if (colored) {
					gl.glColor4f(1f, 1f, 1f, 1f);
				}
			}

			// The viewport is updated before myState is pushed, so its ViewportChanger applies the
			// current rectangle.
			if (!viewportValid || alwaysResetViewport) {
				resetViewport();
			}

			// Resets the current matrix so that model alone positions the children.
			gl.glLoadIdentity();
			OpenGLStateStack stateStack = Director.getStateStack();
			stateStack.push(gl, myState);

			// A target object forces cameraMoved, so lookAt runs on every frame while one is set.
			if (cameraTargetObject != null) {
				cameraTargetObject.getWorldPosition(tempPoint3D);
				cameraTargetX = tempPoint3D.x;
				cameraTargetY = tempPoint3D.y;
				cameraTargetZ = tempPoint3D.z;
				cameraMoved = true;
			}
			// In target-relative mode, eye (0,0,5) with target (0,0,-1) looks at (0,0,4). In
			// camera-relative mode, eye (0,0,5) with target (1,0,0) puts the eye at (1,0,5),
			// looking at (1,0,0).
			if (cameraMoved) {
				if (targetRelative) {
					lookAt(cameraX, cameraY, cameraZ, cameraTargetX + cameraX, cameraTargetY + cameraY, cameraTargetZ
							+ cameraZ, upX, upY, upZ);
				} else if (cameraRelative) {
					lookAt(cameraX + cameraTargetX, cameraY + cameraTargetY, cameraZ + cameraTargetZ, cameraTargetX,
							cameraTargetY, cameraTargetZ, upX, upY, upZ);
				} else
					lookAt(cameraX, cameraY, cameraZ, cameraTargetX, cameraTargetY, cameraTargetZ, upX, upY, upZ);
				cameraMoved = false;
				cameraMovedSinceLastHitTest = true;
			}

			// Applied on every frame even when unchanged, because glLoadIdentity cleared the
			// matrix.
			gl.glMultMatrixf(model, 0);

			// Setting the position after model means OpenGL transforms the light by the current
			// view matrix.
			if (light0Location != null)
				gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, light0Location, 0);
			renderChildren(gl);

			// Popped in the reverse order of the pushes above.
			stateStack.popState(gl);
			gl.glPopMatrix();
		}
	}

	/**
	 * Converts the rectangle from the superview into scene coordinates. If the conversion returns
	 * null, viewportValid stays false and render tries again on the next frame. The projection is
	 * marked stale because the aspect ratio may have changed.
	 */
	public void resetViewport() {
		projectionValid = false;
		Rect rect = View.convertRect(getSuperView(), getScene(), getRect(), viewportTempRect);
		if (rect != null) {
			viewportChanger.setRect(rect);
			viewportValid = true;
		}
	}

	public void sizeToFit() {
	}

	public void setAlwaysResetViewport(boolean alwaysResetViewport) {
		this.alwaysResetViewport = alwaysResetViewport;
	}

	public void setCameraLocation(float x, float y, float z) {
		cameraX = x;
		cameraY = y;
		cameraZ = z;
		cameraMoved = true;
	}

	/**
	 * Theta turns around the Y axis and phi is measured from +Y. Radius 10, theta 0 and phi pi/2
	 * give (10, about 0, 0). The result is an offset from the target, so targetRelative is cleared
	 * because it would otherwise take priority.
	 */
	public void setCameraLocationSpherical(float radius, float theta, float phi) {
		float ctheta = (float) Math.cos(theta);
		float stheta = (float) Math.sin(theta);
		float cphi = (float) Math.cos(phi);
		float sphi = (float) Math.sin(phi);
		cameraX = ctheta * radius * sphi;
		cameraZ = radius * stheta * sphi;
		cameraY = radius * cphi;

		cameraRelative = true;
		targetRelative = false;
		cameraMoved = true;
	}

	public void setCameraLocationX(float x) {
		cameraX = x;
		cameraMoved = true;
	}

	public void setCameraLocationY(float y) {
		cameraY = y;
		cameraMoved = true;
	}

	public void setCameraLocationZ(float z) {
		cameraZ = z;
		cameraMoved = true;
	}

	public void setCameraRelative(boolean relative) {
		cameraRelative = relative;
		cameraMoved = true;
	}

	/**
	 * Clears any target object so these fixed coordinates are used.
	 */
	public void setCameraTarget(float x, float y, float z, boolean relative) {
		cameraTargetX = x;
		cameraTargetY = y;
		cameraTargetZ = z;
		targetRelative = relative;
		cameraTargetObject = null;
		cameraMoved = true;
	}

	/**
	 * The camera will aim at the world position of the specified object, updated every frame.
	 * 
	 * @param object The object to focus the camera on.
	 */
	public void setCameraTarget(Object3D object) {
		cameraTargetObject = object;
		targetRelative = false;
		cameraMoved = true;
	}

	public void setCameraTargetX(float x) {
		cameraTargetX = x;
		cameraMoved = true;
	}

	public void setCameraTargetY(float y) {
		cameraTargetY = y;
		cameraMoved = true;
	}

	public void setCameraTargetZ(float z) {
		cameraTargetZ = z;
		cameraMoved = true;
	}

	public void setFarClippingPlane(float farClippingPlane) {
		this.farClippingPlane = farClippingPlane;
	}

	public void setFieldOfViewAngle(float angle) {
		this.fieldOfViewAngle = angle;
		projectionValid = false;
	}

	/**
	 * A w of 0 makes GL_LIGHT0 directional, with x, y, z as its direction. A w of 1 makes it a
	 * positional light.
	 */
	public void setLightLocation(float x, float y, float z, boolean direction) {
		if (light0Location == null) {
			light0Location = new float[4];
		}
		light0Location[0] = x;
		light0Location[1] = y;
		light0Location[2] = z;
		light0Location[3] = direction ? (float) 0.0 : (float) 1.0;
	}

	public void setNearClippingPlane(float nearClippingPlane) {
		this.nearClippingPlane = nearClippingPlane;
	}

	public void setTargetRelative(boolean relative) {
		targetRelative = relative;
		cameraMoved = true;
	}

	/**
	 * Rescaled to unit length: (0,2,0) becomes (0,1,0). A zero vector gives NaN components.
	 */
	public void setUp(float x, float y, float z) {
		upX = x;
		upY = y;
		upZ = z;

		/* make sure up is a unit vector */
		float length = 1.0f / (float) Math.sqrt(upX * upX + upY * upY + upZ * upZ);
		upX = length * upX;
		upY = length * upY;
		upZ = length * upZ;
		cameraMoved = true;
	}

	/**
	 * The superclass gets the event first. Then each touch is either hit-tested or sent to its
	 * remembered child. The method returns true only when every remaining touch was handled by a
	 * child.
	 */
	public boolean touchEvent(Touch[] touches, TouchEvent touchEvent) {
		if (super.touchEvent(touches, touchEvent)) {
			return true;
		}

		int type = touchEvent.getType();
		Hashtable nodeToTouchArrayTable = new Hashtable();
		Vector notHandled = null;
		for (int i = 0; i < touches.length; i++) {
			Object3D touched = (Object3D) touchToTouchedTable.get(touches[i]);
			// type 0 starts a touch; types 1 and 3 end it
			if (type == 0 || touched == null) {
				// A touch that ends with no child on record has nowhere to go, so it is marked
				// unhandled without being hit-tested.
				if (type == 1 || type == 3) {
					if (notHandled == null)
						notHandled = new Vector();
					notHandled.addElement(touches[i]);
					continue;
				}

				Point locationInView = touches[i].getLocationInView(this, tempPoint);
				Object3D childHit = hitTestChildren(locationInView);
				if (childHit != null) {
					touchToTouchedTable.put(touches[i], childHit);
					queueTouch(nodeToTouchArrayTable, touches[i], childHit);
				} else {
					if (notHandled == null)
						notHandled = new Vector();
					notHandled.addElement(touches[i]);
				}
			} else {
				// The mapping is removed after the touch is queued, so the child still receives
				// the ending touch.
				queueTouch(nodeToTouchArrayTable, touches[i], touched);
				if (type == 1 || type == 3) {
					touchToTouchedTable.remove(touches[i]);
				}
			}
		}

		// Each child gets one call that carries all of its touches.
		Vector childNotHandled = sendTouches(nodeToTouchArrayTable, touchEvent);

		if (touchEvent.getTouches().length > touchToTouchedTable.size())
			cleanTouchToTouchedTable(touchEvent);
		cameraMovedSinceLastHitTest = false;
		return notHandled == null && childNotHandled == null;
	}

	/**
	 * Refreshes the rectangles, then deep-tests each child whose rectangle contains the point,
	 * sharing depthOut across the children.
	 */
	private Object3D hitTestChildren(Point localRelative) {
		recomputeHitTestRectangles();
		Object3D hit = null;
		depthOut[0] = Float.POSITIVE_INFINITY;
		Vector childNodes = getChildrenNodes();
		int numChildren = childNodes.size();
		for (int i = 0; i < numChildren; i++) {
			Object3D childView = (Object3D) childNodes.elementAt(i);
			if (childView.isInteractionEnabled()
					&& childView.getRectWithinView(this, false, trans, viewArray).contains(localRelative)) {
				// Flips y into bottom-up window coordinates and back. With height 480, y 0 becomes
				// 479, and 480 - 479 - 1 restores 0.
				localRelative.setY(getHeight() - localRelative.getY() - 1);
				hit = childView.hitTestWithDepth(this, trans, viewArray, localRelative, depthOut);
				localRelative.setY(getHeight() - localRelative.getY() - 1);
			}
		}
		return hit;
	}

	/**
	 * Builds the view matrix for an eye looking at a center point into model, like gluLookAt.
	 */
	private void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX,
			float upY, float upZ) {
		float X, Y, Z; /* forward vector */
		float sidex, sidey, sidez; /* side vector */
		float upx, upy, upz; /* up vector */
		float side; /* inverse length used for normalizing */

		// When the eye equals the center the length is 0, and the normalised forward vector
		// becomes NaN.
		X = centerX - eyeX;
		Y = centerY - eyeY;
		Z = centerZ - eyeZ;
		/* Normalize f (i.e. forward) */
		side = 1.0f / (float) Math.sqrt(X * X + Y * Y + Z * Z);
		X *= side;
		Y *= side;
		Z *= side;

		/* Compute s (side) = cross(f, up) */
		sidex = Y * upZ - Z * upY;
		sidey = Z * upX - X * upZ;
		sidez = X * upY - Y * upX;
		/* Normalize s */
		side = 1.0f / (float) Math.sqrt(sidex * sidex + sidey * sidey + sidez * sidez);
		sidex *= side;
		sidey *= side;
		sidez *= side;

		/* Compute u = cross(s, f) */
		upx = sidey * Z - sidez * Y;
		upy = sidez * X - sidex * Z;
		upz = sidex * Y - sidey * X;
		/* Normalize u */
		side = 1.0f / (float) Math.sqrt(upx * upx + upy * upy + upz * upz);
		upx *= side;
		upy *= side;
		upz *= side;

		/* rows are s, up and -f */
		model[0] = sidex;
		model[1] = upx;
		model[2] = -X;

		model[4] = sidey;
		model[5] = upy;
		model[6] = -Y;

		model[8] = sidez;
		model[9] = upz;
		model[10] = -Z;

		model[12] = -sidex * eyeX - sidey * eyeY - sidez * eyeZ;
		model[13] = -upx * eyeX - upy * eyeY - upz * eyeZ;
		model[14] = X * eyeX + Y * eyeY + Z * eyeZ;
		model[15] = 1;
	}

	/**
	 * Groups touches by the child that receives them.
	 */
	private void queueTouch(Hashtable nodeToTouchArrayTable, Touch touch, Node objectToUse) {
		Vector notHandled = (Vector) nodeToTouchArrayTable.get(objectToUse);
		if (notHandled == null) {
			notHandled = new Vector();
			nodeToTouchArrayTable.put(objectToUse, notHandled);
		}
		notHandled.addElement(touch);
	}

	/**
	 * Returns null when every child handles its touches. Otherwise it returns all the touches of
	 * each child that returned false.
	 */
	private Vector sendTouches(Hashtable nodeToTouchArrayTable, TouchEvent touchEvent) {
		Enumeration e = nodeToTouchArrayTable.keys();
		Vector notHandled = null;
		while (e.hasMoreElements()) {
			Object3D nodeForTouch = (Object3D) e.nextElement();
			Vector touchVector = (Vector) nodeToTouchArrayTable.get(nodeForTouch);
			Touch[] touches = new Touch[touchVector.size()];
			touchVector.copyInto(touches);
			if (!nodeForTouch.touchEvent(touches, touchEvent)) {
				if (notHandled == null)
					notHandled = new Vector();
				for (int j = 0; j < touches.length; j++) {
					notHandled.addElement(touches[j]);
				}
			}
		}
		return notHandled;
	}
}
