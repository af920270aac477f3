/*
 * Implements a rectangular node in a GL-drawn view tree. Each view keeps an anchor-based position,
 * a size, a scale and a rotation, and folds them into the affine matrix t, which it uses both to
 * draw and to map points between views. Geometry setters end in resetRotationAndScaling, so t and
 * transformType stay in step with the fields; transform and untransform then move a point between
 * a view's local space and its superview's. convertPoint, convertRect and convertSize walk the
 * superview chain with those mappings, and hit testing, trackball focus navigation and scissor
 * clipping are built on them. Several static scratch objects are shared by all instances, so a
 * value left in one must be used before the next call overwrites it.
 */
package com.welronix.ui;

import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.interfaces.Movable;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class View extends AbstractRenderableNode implements Movable, Scalable, Rotatable{

	/**
	 * Picks the cheapest path in transform and untransform. TRANSLATION is used when rotation is 0
	 * and both scales are 1, NO_ROTATION when only rotation is 0, and ROTATED otherwise, which
	 * applies the full 2x2 part of t.
	 */
	private static final int TRANSFORM_TYPE_TRANSLATION = 0;
	private static final int TRANSFORM_TYPE_NO_ROTATION = 1;
	private static final int TRANSFORM_TYPE_ROTATED = 2;
	
	/**
	 * Scratch objects shared by every View: a result written here is valid only until the next
	 * helper call that reuses the same object.
	 */
	private static Rect.Int tmpRect = new Rect.Int(0, 0, 0, 0);
	private static Point.Float tempPoint = new Point.Float();
	private static final Point.Float hitTestPoint = new Point.Float(); // tempPoint is also used on the render thread
	private static Size.Float tempSize = new Size.Float(0, 0);
	
	/**
	 * Shared default anchor. getAnchorPoint and setAnchorPoint compare against it by identity and
	 * swap in a private point before any change, so no view ever mutates the shared instance.
	 */
	private static final Point.Float TOP_LEFT_ANCHOR = new Point.Float();
	private static final Rect.Int tempRect = new Rect.Int();
	public int tag;
	/**
	 * x and y give where the anchor point sits in the superview's space, not the frame's top-left
	 * corner; width and height are unscaled.
	 */
	private float x, y;
	private float width, height;
	protected RGBAColor backgroundColor;
	private float[] vertices;
	private FloatBuffer vertexBuffer;
	private static ShortBuffer UNIT_TEXTURE_COORDINATE_BUFFER;
	static {
		ByteBuffer temp;
		// The 16 bytes hold the 8 shorts of four (u,v) pairs. A direct buffer in native order is
		// what glTexCoordPointer reads, and the corner order matches the vertex order written in
		// doRender.
		temp = ByteBuffer.allocateDirect(16);
		temp.order(ByteOrder.nativeOrder());
		UNIT_TEXTURE_COORDINATE_BUFFER = temp.asShortBuffer();
		UNIT_TEXTURE_COORDINATE_BUFFER.put(new short[] { 0, 0, 0, 1, 1, 0, 1, 1 } );
		((Buffer) UNIT_TEXTURE_COORDINATE_BUFFER).rewind();
	}
	/**
	 * Fractions of width and height that locate the point x,y refers to; with (0.5, 0.5), x,y is
	 * the frame's center.
	 */
	private Point.Float anchorPoint = TOP_LEFT_ANCHOR;
	private float rotation;
	private float scaleX = 1;
	private float scaleY = 1;
	/**
	 * Created lazily; removeStateChangeNamed sets it back to null once it is empty, so render
	 * skips the stack push and pop.
	 */
	private OpenGLState stateChange;
	private int transformType;
	// indexed by direction: dy > 0, dy < 0, dx < 0, dx > 0
	private View[] overrideFocus = new View[4];
	private boolean clippingEnabled;
	/**
	 * Held in this view's local coordinates and converted into scene space on every render while
	 * clipping is on.
	 */
	private Rect.Int clipRect;
	private Insets.Int clickInsets;
	private boolean focusable;
	private boolean focused;
	/**
	 * Per-instance scratch that holds the reference center across the recursive calls to children
	 * in findClosest and nextFocus, which overwrite the static tempPoint.
	 */
	private Point myTempPoint;
	
	public View(){
		this((Rect)null);
	}
	
	public View(Point position){
		this((Rect)null);
		setPosition(position);
	}
	
	/**
	 * A null frame fills Director.screenSize, placed using the current anchor.
	 */
	public View(Rect frame){
		if (frame == null){
			setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
		}else{
			setRect(frame);
		}
	}
	
	/**
	 * Maps point from oldView's local space into newView's. Conversion works on a Point.Float:
	 * dest itself when it is one, otherwise tempPoint. It returns dest on success; when no chain
	 * of superviews links the two views it returns null, and dest still holds the unconverted
	 * point.
	 */
	public static Point convertPoint(View oldView, View newView, Point point, Point dest){
		dest.set(point);
		dest.set(point);
		Point.Float pt;
		if (dest instanceof Point.Float)
			pt = (Point.Float)dest;
		else {
			pt = tempPoint;
			tempPoint.set(dest);
		}
		
		Point result = null;
		if (internalConvertPoint(oldView, newView, pt) != null) {
			dest.set(pt);
			result = dest;
		}
		return result;
	}

	/**
	 * The origin is mapped as a point, so rotation and translation apply to it, while the size
	 * only passes through the scale factors. On failure it returns null and leaves dest unchanged.
	 */
	public static Rect convertRect(View oldView, View newView, Rect rect, Rect dest){
		Rect result = null;
		tempPoint.set(rect.getXf(), rect.getYf());
		Point pt = internalConvertPoint(oldView, newView, tempPoint);
		if (pt != null){
			dest.setPosition(pt);
			
			tempSize.set(rect.getWidthf(), rect.getHeightf());
			convertSize(oldView, newView, tempSize);
			dest.setSize(tempSize);
			result = dest;
		}
		return result;
	}
	
	/**
	 * Same search as internalConvertPoint, but scale only. It climbs from oldView multiplying by
	 * each scale; if newView is not reached, it restores the size and divides by newView's scale
	 * while climbing from newView. With a child of scale 2 directly under newView, width 10
	 * becomes 20. The size is restored and null is returned when no path exists.
	 */
	private static Size.Float convertSize(View oldView, View newView, Size.Float size) {
		Size.Float result = null;
		if (oldView != null && newView != null) {
			if (oldView == newView)
				result = size;
			else {
				float oldWidth = size.width;
				float oldHeight = size.height;
				size.width *= oldView.getScaleX();
				size.height *= oldView.getScaleY();
				if (convertSize(oldView.getSuperView(), newView, size) != null)
					result = size;
				else {
					size.width = oldWidth;
					size.height = oldHeight;
					size.width /= newView.getScaleX();
					size.height /= newView.getScaleY();
					if (convertSize(oldView, newView.getSuperView(), size) != null)
						result = size;
					else {
						size.width = oldWidth;
						size.height = oldHeight;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Tries, in order: the override's closest focusable in the event direction, then its closest
	 * regardless of direction, then a full nextFocus search starting from the override.
	 */
	private View getNextFocusOverrideInternal(TrackballEvent ev, View oldFocus) {
		View newFocus = null;
		int dx = ev.getDX();
		int dy = ev.getDY();
		View override = getNextFocusOverride(dx, dy);
		if (override != null) {
			newFocus = override.findClosest(oldFocus, dx, dy, false);
			if (newFocus == null)
				newFocus = override.findClosest(oldFocus, dx, dy, true);
			if (newFocus == null)
				newFocus = override.nextFocus(ev, oldFocus, this);
		}
		return newFocus;
	}

	/**
	 * transform moves a point from a view's local space into its superview's. The first branch
	 * climbs from oldView. The second reaches newView's superview and then untransforms into
	 * newView; that branch fails if newView's matrix cannot be inverted. On every failed branch
	 * the point is restored, so a null return leaves it unchanged.
	 */
	private static Point internalConvertPoint(View oldView, View newView, Point.Float point) {
		Point result = null;
		if (oldView != null && newView != null) {
			if (oldView == newView)
				result = point;
			else {
				float oldX = point.x;
				float oldY = point.y;
				oldView.transform(point);
				if (internalConvertPoint(oldView.getSuperView(), newView, point) != null)
					result = point;
				else {
					point.x = oldX;
					point.y = oldY;
					if (internalConvertPoint(oldView, newView.getSuperView(), point) != null && newView.untransform(point))
						result = point;
					else {
						point.x = oldX;
						point.y = oldY;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * node's frame is converted into testNode's superview space, then the centers are compared.
	 * yOverlapping is true when the horizontal spans overlap, and xOverlapping when the vertical
	 * spans overlap. Example: testNode (0,0,100,50) and node (150,10,100,50) under one parent with
	 * dx=1, dy=0 give deltaCenterX=150 and overlapping vertical spans, so the result is true; with
	 * dx=-1 it is false.
	 */
	protected static boolean isNodeInDirectionOfTestNode(View node, View testNode, int dx, int dy){
		convertRect(node.getSuperView(), testNode.getSuperView(), node.getRect(), tmpRect);
		Rect rect = testNode.getRect();
		int deltaCenterX = tmpRect.getX()+tmpRect.getWidth()/2 - (rect.getX()+rect.getWidth()/2);
		int deltaCenterY = tmpRect.getY()+tmpRect.getHeight()/2 - (rect.getY()+rect.getHeight()/2);
		boolean yOverlapping = (Math.min(rect.rightEdge(), tmpRect.rightEdge()) - Math.max(rect.getX(), tmpRect.getX())) > 0;
		boolean xOverlapping = (Math.min(rect.bottomEdge(), tmpRect.bottomEdge()) - Math.max(rect.getY(), tmpRect.getY())) > 0;
		
		boolean result = false;
		// When |dx| equals |dy| the vertical branch decides.
		if (Math.abs(dx) > Math.abs(dy)){
			result = deltaCenterX != 0 && (deltaCenterX > 0) == (dx > 0) && ((xOverlapping || !yOverlapping && Math.abs(deltaCenterX) > Math.abs(deltaCenterY)));
		}else{
			result = deltaCenterY != 0 && (deltaCenterY > 0) == (dy > 0) && ((yOverlapping || !xOverlapping && Math.abs(deltaCenterX) < Math.abs(deltaCenterY)));
		}
		return result;
	}
	
	private void resetClipRect() {
		Scene scene = getScene();
		// convertRect stops at the scene, so the result is in the scene's local space; adding the
		// scene's own x,y moves it into the space the scene is placed in. When the view is not
		// under a Scene, the conversion returns null and the scissor state is left as it was.
		Rect rect = convertRect(this, scene, clipRect, tmpRect);
		if (rect != null) {
			tmpRect.x += scene.getX();
			tmpRect.y += scene.getY();
			OpenGLState.ScissorChanger change;
			if (stateChange == null)
				stateChange = new OpenGLState();
			// Name 2 identifies the scissor changer; an existing one is reused so that only its
			// rect changes each frame.
			change = (OpenGLState.ScissorChanger)stateChange.getStateChangeForName(2);
			if (change == null) {
				change = new OpenGLState.ScissorChanger(rect, true, false);
				stateChange.addStateChange(change);
			}
			else {
				change.setRect(rect);
			}
		}
	}
	
	/**
	 * t uses column-major 4x4 layout: t[0],t[1] is the first column, t[4],t[5] the second, and
	 * t[12],t[13] the translation. Example with rotation 0: width 100, height 50, anchor
	 * (0.5,0.5), scale 2, x=200, y=100 gives tx=50, ty=25, t[12]=100, t[13]=50, and type
	 * NO_ROTATION, so local (100,50) maps to (300,150).
	 */
	private void resetRotationAndScaling() {
		if (rotation == 0) {
			t[0] = scaleX; t[4] = 0;
			t[1] = 0;      t[5] = scaleY;
			float tx = width*anchorPoint.x;
			float ty = height*anchorPoint.y;
			t[12] = x - tx*scaleX;
			t[13] = y - ty*scaleY;
			transformType = (scaleX == 1 && scaleY == 1) ? TRANSFORM_TYPE_TRANSLATION : TRANSFORM_TYPE_NO_ROTATION;
		}
		else {
			float cos = (float) Math.cos(rotation);
			float sin = (float) Math.sin(rotation);

			float tx = width*anchorPoint.x;
			float ty = height*anchorPoint.y;
			
			t[0] = scaleX * cos;  t[4] = -scaleY * sin;                 
			t[1] = scaleX * sin;  t[5] = scaleY * cos;
			
			// The translation is chosen so that the local anchor (tx,ty) maps exactly to (x,y):
			// t[0]*tx + t[4]*ty + t[12] equals x, and likewise for y.
			t[12] = ty*sin*scaleY - tx*cos*scaleX + x;                    
			t[13] = y - tx*sin*scaleX - ty*cos*scaleY;
			
			transformType = TRANSFORM_TYPE_ROTATED;
		}
	}
		
	/**
	 * newX is kept in a temporary because point.x is still needed to compute the new y.
	 */
	private void transform(Point.Float point) {
		switch (transformType) {
			case TRANSFORM_TYPE_TRANSLATION: 
				point.x += t[12];
				point.y += t[13];
				break;
			case TRANSFORM_TYPE_NO_ROTATION: 
				point.x = point.x*t[0] + t[12];
				point.y = point.y*t[5] + t[13];
				break;
			case TRANSFORM_TYPE_ROTATED: {
				float newX = point.x*t[0] + point.y*t[4] + t[12];
				point.y = point.x*t[1] + point.y*t[5] + t[13];
				point.x = newX;
				break;
			}
		}
	}
	
	/**
	 * Inverse of transform: superview space back to local space. It returns false, with the point
	 * untouched, when a scale of 0 makes the matrix singular. Example: with the matrix above,
	 * (300,150) becomes ((300-100)/2, (150-50)/2) = (100,50).
	 */
	private boolean untransform(Point.Float point) {
		switch (transformType) {
			case TRANSFORM_TYPE_TRANSLATION: 
				point.x -= t[12];
				point.y -= t[13];
				break;
			case TRANSFORM_TYPE_NO_ROTATION: 
				if (t[0] == 0 || t[5] == 0)
					return false;
				
				point.x = (point.x - t[12]) / t[0];
				point.y = (point.y - t[13]) / t[5];
				break;
			case TRANSFORM_TYPE_ROTATED: 
				// Closed-form 2x2 inverse: [a c; b d] is 1/det times [t5 -t4; -t1 t0], and x0,y0
				// is the translation carried through that inverse.
				float det = t[0]*t[5] - t[4]*t[1];
				if (det == 0)
					return false;
				
				det = 1 / det;
				float a =  t[5] * det;
			    float b = -t[1] * det;
			    float c = -t[4] * det;
			    float d =  t[0] * det;
			    float x0 = t[12]*a + t[13]*c;
			    float y0 = t[12]*b + t[13]*d;
			    float newX = a*point.x + c*point.y - x0; 
		        point.y = b*point.x + d*point.y - y0;
		        point.x = newX;
		        break;
		}
		return true;
	}

	public void addChild(View child){
		addChildNode(child);
	}
	
	public void addStateChange(OpenGLState.Changer stateChanger) {
		if (stateChange == null)
			stateChange = new OpenGLState();
		stateChange.addStateChange(stateChanger);
	}
	
	public boolean bringChildToFront(View child) {
		return super.bringChildToFront(child);
	}
	
	protected boolean canAcceptFocus(){
		return true;
	}
	
	protected boolean canResignFocus(){
		return true;
	}
	
	@Override
	protected void doRender(GL10 gl) {
		// Draws only when there is a background color or a texture to show.
		if (backgroundColor != null || texture != null) {
				if (texture == null) {
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				}
				else {
					gl.glTexCoordPointer(2, GL10.GL_SHORT, 0, UNIT_TEXTURE_COORDINATE_BUFFER);
				}
				// Allocated once per view and then reused each frame.
				if (vertices == null) {
					vertices = new float[8];
					ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
					byteBuffer.order(ByteOrder.nativeOrder());
					vertexBuffer = byteBuffer.asFloatBuffer();
				}
				// Only indices 3, 4, 6 and 7 are written. The others stay 0 from allocation,
				// giving the corners (0,0), (0,h), (w,0), (w,h) in triangle-strip order, matching
				// the texture coordinates.
				vertices[3] = height;
				vertices[4] = width;
				vertices[6] = width;
				vertices[7] = height;
				// put advances the buffer position, so the rewind is needed for GL to read from
				// the first vertex.
				vertexBuffer.put(vertices);
				((Buffer) vertexBuffer).rewind();
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
				if (backgroundColor != null) {
					float alpha = backgroundColor.getAlpha();
					// Premultiplied alpha: color (1, 0.5, 0, 0.5) with all multipliers at 1 is
					// sent as (0.5, 0.25, 0, 0.5).
					gl.glColor4f(backgroundColor.getRed()*premultipliedR*alpha, backgroundColor.getGreen()*premultipliedG*alpha, backgroundColor.getBlue()*premultipliedB*alpha, alpha * premultipliedA);
				}
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				if (backgroundColor != null && !colored) {
					gl.glColor4f(1, 1, 1, 1);
				}
				// Re-enables the texture coordinate array that was disabled above.
				if (texture == null) {
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				}
			}
		}
	
	/**
	 * Returns this view if it is focusable. Otherwise it returns the child subtree's focusable
	 * view whose center lies closest to node's center, with both measured in node's space and
	 * direction filtering unless ignoreDirection is set. It returns null when interaction is
	 * disabled or nothing qualifies.
	 */
	public View findClosest(View node, int dx, int dy, boolean ignoreDirection) {
		View result = null;
		if (!isInteractionEnabled()) {
			// don't do anything
		}
		else if (isFocusable())
			result = this;
		else {
			if (myTempPoint == null)
				myTempPoint = new Point.Float();
			myTempPoint.set(node.getWidth()/2, node.getHeight()/2);
			int numNodes = getChildrenNodes().size();
			float minDist = Float.MAX_VALUE;
			for (int i = 0; i < numNodes; i++){
				View childNode = (View)children.elementAt(i);
				View resultCandidate = childNode.findClosest(node, dx, dy, ignoreDirection);
				if (resultCandidate != null && (ignoreDirection || isNodeInDirectionOfTestNode(resultCandidate, node, dx, dy))){
					tempPoint.set(resultCandidate.getWidth()/2, resultCandidate.getHeight()/2);
					convertPoint(resultCandidate, node, tempPoint, tempPoint);
					float dist = tempPoint.distance(myTempPoint);
					if (dist < minDist){
						result = resultCandidate;
						minDist = dist;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Depth-first over children in order; the first hit wins, and descendants are preferred over
	 * this view itself.
	 */
	public View findFocusableChild(){
		View result = null;
		
		if (isInteractionEnabled()) {
			Vector childrenNodes = getChildrenNodes();
			int numNodes = childrenNodes.size();
			for (int i = 0; i < numNodes; i++){
				View childNode = (View)childrenNodes.elementAt(i);
				result = childNode.findFocusableChild();
				if (result != null)
					break;
			}
			if (result == null && focusable)
				result = this;
		}
		return result;
	}
	
	protected void focusChanged(boolean focused) {
		setFocusedNode(this, focused);
	}
	
	/**
	 * Swaps out the shared default before handing the point out, because callers may mutate it.
	 */
	public Point.Float getAnchorPoint(){
		if (anchorPoint == TOP_LEFT_ANCHOR)
			anchorPoint = new Point.Float();
		return anchorPoint;
	}
	
	public float getAnchorX() {
		return anchorPoint.x;
	}

	public float getAnchorY() {
		return anchorPoint.y;
	}
	
	public RGBAColor getBackgroundColor(){
		return backgroundColor;
	}

	public View getChildAt(int position){
		return (View)getNodeAt(position);
	}
	
	public Insets.Int getClickAreaPadding() {
		return clickInsets;
	}
	
	public Rect getClipRect() {
		return clipRect;
	}
	
	public int getHeight(){
		return (int)height;
	}
	
	public float getHeightf(){
		return height;
	}
	
	public View getNextFocusOverride(int dx, int dy) {
		// dy takes precedence over dx, so (1,1) reads the dy > 0 slot; (0,0) gives null.
		return dy > 0 ? overrideFocus[0] : (dy < 0 ? overrideFocus[1] : (dx < 0 ? overrideFocus[2] : (dx > 0 ? overrideFocus[3] : null)));
	}
	
	@Override
	public Point getPosition(){
		return new Point.Float(x, y);
	}
	
	public Rect getRect(){
		// Unscaled, unrotated frame in the superview's space; the anchor offset is subtracted from
		// x,y.
		return new Rect.Float(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	public void getRect(Rect result){
		result.set(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	public int getRectX(){
		return (int)(x - anchorPoint.x*width);
	}
	
	public float getRectXf(){
		return x - anchorPoint.x*width;
	}
	
	public int getRectY(){
		return (int)(y - anchorPoint.y*height);
	}
	
	public float getRectYf(){
		return y - anchorPoint.y*height;
	}
	
	@Override
	public float getRotation() {
		return rotation;
	}

	@Override
	public float getScaleX() {
		return scaleX;
	}
	
	@Override
	public float getScaleY() {
		return scaleY;
	}
	
	/**
	 * Walks up through parent nodes; returns null when there is no Scene ancestor.
	 */
	public Scene getScene(){
		Node node = this;
		while (node != null && !(node instanceof Scene)){
			node = node.getParentNode();
		}
		return (Scene)node;
	}
	
	public Size getSize(){
		return new Size.Float(width, height);
	}
	
	public OpenGLState.Changer getStateChangeForName(int name) {
		return (stateChange != null) ? stateChange.getStateChangeForName(name) : null;
	}
	
	public View getSuperView(){
		Node parent = getParentNode();
		// Null when the parent is absent or is not a View.
		return (parent instanceof View) ? (View)parent : null;
	}

	public View getTouchDebugView(float x, float y) {
		return this;
	}
	
	/**
	 * The frame is grown by the click padding: frame (10,10,50,20) with top=5 and bottom=5 becomes
	 * y=5, h=30.
	 */
	public void getTouchRect(Rect.Int value) {
		getRect(value);
		Insets.Int insets = getClickAreaPadding();
		if (insets != null){
			value.y -= insets.top;
			value.h += insets.top + insets.bottom;
			value.x -= insets.left;
			value.w += insets.left + insets.right;
		}
	}
	
	public int getWidth(){
		return (int)width;
	}
	
	public float getWidthf(){
		return width;
	}
	
	@Override
	public int getX(){
		return (int)x;
	}
	
	public float getXf(){
		return x;
	}
	
	@Override
	public int getY(){
		return (int)y;
	}
	
	public float getYf(){
		return y;
	}
	
	public View hitTest(float screenX, float screenY){
		getTouchRect(tempRect);
		View result = null;
		hitTestPoint.set(screenX, screenY);
		// Maps the point into this view's local space. A singular matrix makes inverted false, so
		// the whole subtree reports no hit.
		boolean inverted = untransform(hitTestPoint);
		float nodeX = hitTestPoint.x;
		float nodeY = hitTestPoint.y;
		// Local coordinates start at the frame corner, so adding the frame origin back lets them
		// be tested against the touch rect in the superview's space.
		if (isInteractionEnabled() && inverted && tempRect.contains(nodeX + getRectXf(), nodeY + getRectYf())){
			Vector childrenNodes = getChildrenNodes();
			// Children are tried last-to-first, so later children win overlapping hits; each one
			// gets this view's local coordinates.
			for (int i = childrenNodes.size()-1; i >= 0; i--){
				View childNode = (View)children.elementAt(i);
				result = childNode.hitTest(nodeX, nodeY);
				if (result != null)
					return result;
			}
			result = this;
		}
		return result;
	}
	
	public void insertChild(View child, int position){
		insertChildNode(child, position);
	}
	
	/**
	 * True when the frame overlaps the superview's bounds from (0,0) to its size; false without a
	 * superview View.
	 */
	public boolean insideParent() {
		Rect rect = getRect();
		boolean inside = false;
		if (rect.bottomEdge() > 0 && rect.rightEdge() >= 0) {
			View parent = getSuperView();
			if (parent != null) {
				Size size = parent.getSize();
				if (rect.getX() < size.getWidth() && rect.getY() < size.getHeight())
					inside = true;
			}
		}
		return inside;
	}
	
	public boolean isClippingEnabled() {
		return clippingEnabled;
	}
	
	public boolean isFocusable(){
		return focusable && isInteractionEnabled();
	}
	
	public boolean isFocused(){
		return focused;
	}
	
	/**
	 * Invisible views also drop out of hit testing and focus searches.
	 */
	@Override
	public boolean isInteractionEnabled() {
		return isVisible() && super.isInteractionEnabled();
	}
	
	/**
	 * Public entry: first the override for this direction, then a search started in the superview
	 * that skips this view's own subtree.
	 */
	public View nextFocus(TrackballEvent ev) {
		View resultCandidate = null;
		if (parent != null) {
			int dx = ev.getDX();
			int dy = ev.getDY();
			View override = getNextFocusOverride(dx, dy);
			if (override != null) {
				resultCandidate = override.findClosest(this, dx, dy, false);
				if (resultCandidate != null)
					return resultCandidate;
			}
			resultCandidate = getSuperView().nextFocus(ev, this, this);
		}
		return resultCandidate;
	}
	
	/**
	 * When oldFocus lies outside this view, its override is tried before the children; when it
	 * lies inside, the override is only a fallback after the children.
	 */
	protected View nextFocus(TrackballEvent ev, View oldFocus, Node changedNode){
		View result = null;
		
		if (!oldFocus.isDescendentOf(this)) {
			result = getNextFocusOverrideInternal(ev, oldFocus);
			if (result != null)
				return result;
		}
		
		int dx = ev.getDX();
		int dy = ev.getDY();
		Vector childrenNodes = getChildrenNodes();
		int numNodes = childrenNodes.size();
		// oldFocus's center is converted into this view's space once; each candidate's center is
		// converted the same way and compared to it.
		tempPoint.set(oldFocus.getWidth()/2, oldFocus.getHeight()/2);
		if (myTempPoint == null)
			myTempPoint = new Point.Float();
		convertPoint(oldFocus, this, tempPoint, myTempPoint);
		float minDist = Float.MAX_VALUE;
		for (int i = 0; i < numNodes; i++){
			View childNode = (View)childrenNodes.elementAt(i);
			// changedNode is the child subtree this search came up from, which has already been
			// searched.
			if (!childNode.isInteractionEnabled() || childNode == changedNode)
				continue;
			if (!isNodeInDirectionOfTestNode(childNode, oldFocus, dx, dy))
				continue;
			View resultCandidate = childNode.findClosest(oldFocus, dx, dy, false);
			if (resultCandidate != null){
				tempPoint.set(resultCandidate.getWidth()/2, resultCandidate.getHeight()/2);
				convertPoint(resultCandidate, this, tempPoint, tempPoint);
				float dist = tempPoint.distance(myTempPoint);
				if (dist < minDist){
					result = resultCandidate;
					minDist = dist;
				}
			}
		}
		if (result == null){
			if (oldFocus.isDescendentOf(this))
				result = getNextFocusOverrideInternal(ev, oldFocus);
			// Nothing found here, so the search bubbles up to the superview.
			if (result == null && getSuperView() != null)
				result = getSuperView().nextFocus(ev, oldFocus, this);
		}
		return result;
	}
	
	public void removeStateChangeNamed(int name) {
		if (stateChange != null) {
			stateChange.removeStateChangeNamed(name);
			if (stateChange.size() == 0)
				stateChange = null;
		}
	}
	
	@Override
	public void render(GL10 gl) {
		// Clipping is recomputed every frame so it follows the view when it moves. The push before
		// super.render and the pop after it keep the state active while super.render runs and undo
		// it afterward.
		if (visible) {
			if (clippingEnabled)
				resetClipRect();
			
			OpenGLStateStack stateStack = null;
			if (stateChange != null){
				stateStack = Director.getStateStack();
				
				stateStack.push(gl, stateChange);
			}
			
			
			super.render(gl);
			
			// If we have a state stack, pop the state.
			if (stateStack != null)
				stateStack.popState(gl);
		}
	}
	
	public boolean sendChildToBack(View child) {
		return super.sendChildToBack(child);
	}
	
	
	/**
	 * Moves x,y onto the new anchor's current place by passing the anchor offset through t, so the
	 * frame does not move on screen. t's translation works out unchanged, so no recompute is
	 * needed.
	 */
	public void setAnchorPoint(float x, float y) {
		if (anchorPoint == TOP_LEFT_ANCHOR)
			anchorPoint = new Point.Float(x, y);
		else
			anchorPoint.set(x, y);
		
		x = width*anchorPoint.x;
		y = height*anchorPoint.y;
		this.x = t[0]*x + t[4]*y + t[12];
		this.y = x*t[1] + y*t[5] + t[13];
	}
	
	public void setAnchorPoint(Point newAnchor) {
		setAnchorPoint(newAnchor.getXf(), newAnchor.getYf());
	}
	
	public void setBackgroundColor(RGBAColor backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	/**
	 * All-zero padding allocates nothing; once insets exist, zeros are stored in them.
	 */
	public void setClickAreaPadding(int top, int bottom, int left, int right){
		if (clickInsets == null){
			if (top == 0 && bottom == 0 && left == 0 && right == 0)
				return;
			clickInsets = new Insets.Int();
		}
		clickInsets.set(left, right, top, bottom);
	}
	
	public void setClipRect(int x, int y, int width, int height) {
		if (clipRect == null) {
			clipRect = new Rect.Int();
		}
		clipRect.set(x, y, width, height);
	}
	
	public void setClipRect(Rect rect) {
		if (rect != null) {
			setClipRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		}
		else {
			clipRect = null;
			setClippingEnabled(false);
		}
	}
	
	/**
	 * Requires a superview. The origin at -x,-y in local space lines up with the parent's origin
	 * when the anchor is at the frame corner and the view is neither scaled nor rotated.
	 */
	public void setClipRectFillParent() {
		View parent = getSuperView();
		setClipRect(-(int)x, -(int)y, parent.getWidth(), parent.getHeight());
	}
	
	/**
	 * Enabling clipping without a rect clips to the view's own bounds; disabling it drops the
	 * scissor changer named 2.
	 */
	public void setClippingEnabled(boolean clip) {
		if (clippingEnabled != clip) {
			clippingEnabled = clip;
			if (!clippingEnabled) {
				removeStateChangeNamed(2);
			}
			else {
				if (clipRect == null)
					clipRect = new Rect.Int(0, 0, getWidth(), getHeight()); 
			}
		}
	}
	
	public void setFocusable(boolean flag){
		focusable = flag;
	}
	
	/**
	 * Sets the flag before notifying, so focusChanged sees the new state.
	 */
	void setFocusedInternal(boolean value){
		focused = value;
		focusChanged(value);
	}
	
	/**
	 * Keeps the anchor point fixed: the origin passed to setRect uses the new height, and setRect
	 * adds the same offset back.
	 */
	public void setHeight(float height){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	public void setHeight(int height){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	/**
	 * Exactly one of dx and dy must be non-zero; a null override clears that direction.
	 */
	public void setNextFocusOverride(int dx, int dy, View override) {
		if ((dx != 0 && dy != 0) || (dx == 0 && dy == 0))
			throw new IllegalArgumentException("Exactly one of dx and dy must be non-zero");
		if (dy > 0) {
			overrideFocus[0] = override;
		}
		else if (dy < 0) {
			overrideFocus[1] = override;
		}
		else if (dx < 0) {
			overrideFocus[2] = override;
		}
		else if (dx > 0) {
			overrideFocus[3] = override;
		}
	}
	
	/**
	 * The position is where the anchor point goes; the frame is placed around it.
	 */
	public void setPosition(float x, float y){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	@Override
	public void setPosition(int x, int y){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	@Override
	public void setPosition(Point point){
		setRect(point.getXf() - anchorPoint.x*width, point.getYf() - anchorPoint.y*height, width, height);
	}

	/**
	 * Converts the frame corner into the anchor position. With anchor (0.5,0.5),
	 * setRect(10,20,100,40) stores x=60, y=40.
	 */
	public void setRect(float x, float y, float width, float height){
		this.x = x + anchorPoint.x*width;
		this.y = y + anchorPoint.y*height;
		this.width = width;
		this.height = height;
		
		resetRotationAndScaling();
	}
	
	public void setRect(int x, int y, int width, int height){
		this.x = x + anchorPoint.x*width;
		this.y = y + anchorPoint.y*height;
		this.width = width;
		this.height = height;
		
		resetRotationAndScaling();
	}
	
	public void setRect(Rect rect) {
		this.x = rect.getXf() + anchorPoint.x*rect.getWidth();
		this.y = rect.getYf() + anchorPoint.y*rect.getHeight();
		this.width = rect.getWidth();
		this.height = rect.getHeight();
		
		resetRotationAndScaling();
	}
	
	/**
	 * Math.cos and Math.sin take radians; an unchanged angle skips the matrix rebuild.
	 */
	@Override
	public void setRotation(float newAngle) {
		if (rotation != newAngle) {
			rotation = newAngle;
			resetRotationAndScaling();
		}
	}

	@Override
	public void setScale(float hv){
		scaleX = scaleY = hv;
		resetRotationAndScaling();
	}

	@Override
	public void setScale(float h, float v) {
		scaleX = h;
		scaleY = v;
		resetRotationAndScaling();
	}

	public void setScaleX(float newScaleX){
		scaleX = newScaleX;
		resetRotationAndScaling();
	}

	public void setScaleY(float newScaleY){
		scaleY = newScaleY;
		resetRotationAndScaling();
	}

	/**
	 * Keeps the anchor point fixed while resizing. With anchor 0.5 and x=60, setSize(200, h) sets
	 * x to -40, and setRect restores x=60, so the frame's left edge moves from 10 to -40.
	 */
	public void setSize(float width, float height){
		x -= anchorPoint.x*width;
		y -= anchorPoint.y*height;
		setRect(x, y, width, height);
	}
	
	public void setSize(int width, int height){
		x -= anchorPoint.x*width;
		y -= anchorPoint.y*height;
		setRect(x, y, width, height);
	}
	
	public void setSize(Size size){
		x -= anchorPoint.x*size.getWidthf();
		y -= anchorPoint.y*size.getHeightf();
		setRect(x, y, size.getWidthf(), size.getHeightf());
	}
	
	public void setWidth(float width){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	public void setWidth(int width){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	@Override
	public void setX(float x){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	@Override
	public void setX(int x){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	@Override
	public void setY(float y){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	@Override
	public void setY(int y){
		setRect(x - anchorPoint.x*width, y - anchorPoint.y*height, width, height);
	}
	
	/**
	 * Starts from a zero-size rect at the origin and unions each child's frame. A negative origin
	 * is taken off the size, so children spanning -10..90 give width 90. The resize is around the
	 * anchor, through setSize.
	 */
	public void sizeToFit(){
		int numNodes = getChildrenNodes().size();
		Rect neededRect = new Rect.Int(0, 0, 0, 0);
		Vector childrenNodes = getChildrenNodes();
		for (int i = 0; i < numNodes; i++){
			View childNode = (View)childrenNodes.elementAt(i);
			neededRect.union(childNode.getRect());
		}
		if (neededRect.getX() < 0){
			neededRect.setWidth(neededRect.getWidth() + neededRect.getX());
		}
		if (neededRect.getY() < 0){
			neededRect.setHeight(neededRect.getHeight() + neededRect.getY());
		}
		setSize(neededRect.getWidth(), neededRect.getHeight());
	}

}
