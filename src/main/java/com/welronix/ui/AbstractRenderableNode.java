/*
 * Renders a tree of nodes through OpenGL ES 1.x, each node holding a column-major 4x4 transform,
 * an optional texture and an RGBA color. render pushes the node's matrix, sets texture and color
 * state, calls the doRender hook and restores that state, then renders the children inside the
 * same matrix scope so transforms compose down the tree. Each node folds its ancestors' alpha into
 * premultiplied colors and passes the result to its children whenever its own alpha changes.
 */
package com.welronix.ui;

import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.util.RGBAColor;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractRenderableNode extends Node implements Fadable, Colorable {
	/**
	 * Shared by every node. lastUID is the uid of the node that most recently finished its own
	 * drawing. During doRender, nextUID holds the first child's uid, or else the value the parent
	 * assigned, which is the next sibling's uid.
	 */
	protected static int lastUID;
	protected static int nextUID;

	/**
	 * Starts at 1, so the initial lastUID of 0 matches no uid the constructor assigns, and the
	 * first render always sets texture state.
	 */
	private static int nextAvailableUID = 1;
	public static int getUID() {
		return nextAvailableUID++;
	}	
	


	public Texture2D texture;
	/**
	 * Identity matrix in the column-major order glMultMatrixf reads, so the x and y translation
	 * are in t[12] and t[13].
	 */
	protected float t[] = {
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1 };
	protected float r = 1, g = 1, b = 1, a = 1;
	/**
	 * Own color multiplied by premultipliedA, which is own alpha times ancestorAlpha; these are
	 * the values glColor4f receives.
	 */
	protected float premultipliedR = 1, premultipliedG = 1, premultipliedB = 1, premultipliedA = 1;
	protected float ancestorAlpha = 1;
	/**
	 * True when any premultiplied RGB channel differs from 1; only then does render set glColor4f
	 * and reset it afterwards.
	 */
	protected boolean colored = false;
	public boolean visible = true;
	
	/**
	 * Uniquely identifies this node. This does not have to be assigned manually;
	 * the constructor assigns it from getUID().
	 */
	public int uid;
	


	public AbstractRenderableNode() {
		uid = getUID();
	}	
	
	@Override
	public float getBlue() {
		return b;
	}
	
	@Override
	public RGBAColor getColor() {
		return new RGBAColor(r, g, b, a);
	}
	
	@Override
	public float getGreen() {
		return g;
	}

	@Override
	public float getOpacity() {
		return a;
	}
	
	@Override
	public float getRed() {
		return r;
	}

	/**
	 * Transposes t into row-major order. Length 9 gives the 3x3 linear part, length 12 adds the
	 * translation as each row's fourth value, and length 16 adds the bottom row. Lengths below 9
	 * and lengths 10 and 11 throw. After setX(5), a 12-element m has m[3] == 5.
	 */
	public void getTransformRowMajor(float m[]) {
		if (m.length == 9) {
			m[0] = t[0];
			m[1] = t[4];
			m[2] = t[8];
			m[3] = t[1];
			m[4] = t[5];
			m[5] = t[9];
			m[6] = t[2];
			m[7] = t[6];
			m[8] = t[10];
		}
		else if (m.length >= 12) {
			m[0] = t[0];
			m[1] = t[4];
			m[2] = t[8];
			m[3] = t[12];
			m[4] = t[1];
			m[5] = t[5];
			m[6] = t[9];
			m[7] = t[13];
			m[8] = t[2];
			m[9] = t[6];
			m[10] = t[10];
			m[11] = t[14];
			if (m.length >= 16) {
				m[12] = t[3];
				m[13] = t[7];
				m[14] = t[11];
				m[15] = t[15];
			}
		}
		else {
			throw new IllegalArgumentException("m isn't the right size (" + m.length + ", must be 9, >=12, or >=16)");
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Recomputes this node's premultiplied values from the parent's effective alpha, then
	 * recurses. For example, a = 0.5 under an ancestor alpha of 0.5 gives premultipliedA 0.25, and
	 * r = 1 becomes 0.25.
	 */
	private void setAncestorOpacity(float opacity) {
		ancestorAlpha = opacity;
		premultipliedA = a * ancestorAlpha;
		premultipliedR = r * premultipliedA;
		premultipliedG = g * premultipliedA;
		premultipliedB = b * premultipliedA;
		colored = (premultipliedR != 1 || premultipliedG != 1 || premultipliedB != 1);
		propagateAncestorOpacity(premultipliedA);
		
	}

	/**
	 * Every child must be an AbstractRenderableNode, or the cast throws ClassCastException;
	 * renderChildren makes the same cast.
	 */
	protected void propagateAncestorOpacity(float opacity) {
		Vector children = getChildrenNodes();
		int count = children.size();
		for (int i = 0; i < count; i++) {
			AbstractRenderableNode child = (AbstractRenderableNode) children.elementAt(i);
			
			child.setAncestorOpacity(opacity);
		}
	}
	protected void doRender(GL10 gl) {
		
	}

	public void render(GL10 gl) {
		// An invisible node returns before pushing its matrix, so its whole subtree is skipped.
		if (!visible)
			return;
		gl.glPushMatrix();
		gl.glMultMatrixf(t, 0);

		// Texture state is changed only when a different node drew last.
		if (lastUID != uid) {
			if (texture != null) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				texture.bind();				
			}
			else {
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
		}

		if (colored)
			gl.glColor4f(premultipliedR, premultipliedG, premultipliedB, premultipliedA);
		
		
		// Restored after doRender, so renderChildren starts from the value the parent gave this
		// node.
		int myNextUID = nextUID;
		Vector children = getChildrenNodes();
		if (children.size() > 0 && children.elementAt(0) instanceof AbstractRenderableNode) {
			AbstractRenderableNode child = (AbstractRenderableNode) children.elementAt(0);
			nextUID = child.uid;			
		}		
		
		doRender(gl);
		

		

		// Unbound before the children render; each child binds its own texture or disables
		// texturing.
		if (texture != null) {
			texture.unbind();
		}
		
		if (colored)
			gl.glColor4f(1, 1, 1, 1);
		
		nextUID = myNextUID;
		// Set before the children render, so the first child sees its parent's uid in lastUID.
		lastUID = uid;		
		renderChildren(gl);
		// Popping after the children keeps this node's transform applied to them but not to later
		// siblings.
		gl.glPopMatrix();			
	}
	
	/**
	 * Runs one child behind a lookahead. Before each child renders, nextUID is set to the
	 * following sibling's uid, and the last child gets the value held on entry. With children A,
	 * B, C and nextUID N, A sees B, B sees C and C sees N.
	 */
	protected void renderChildren(GL10 gl) {
		Vector children = getChildrenNodes();
		int count = children.size();
		if (count > 0) {
			AbstractRenderableNode aChild = (AbstractRenderableNode) children.elementAt(0);

			int myNextUID = nextUID;
			for (int i = 1; i < count; i++) {
				AbstractRenderableNode child = (AbstractRenderableNode) children.elementAt(i);
				
				nextUID = child.uid;
				aChild.render(gl);
				aChild = child;
			}
			
			nextUID = myNextUID;
			aChild.render(gl);
		}		
	}
	@Override
	public void setBlue(float blue) {
		this.b = blue;
		// Alpha is unchanged, so the current premultipliedA is reused and the children need no
		// update.
		this.premultipliedB = blue * this.premultipliedA;
		colored = (premultipliedR != 1 || premultipliedG != 1 || premultipliedB != 1);
	}
	
	@Override
	public void setColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		// Only a change of alpha walks the subtree; otherwise the existing premultipliedA is kept.
		if (this.a != a) {
			this.a = a;
			premultipliedA = this.a * ancestorAlpha;
			propagateAncestorOpacity(premultipliedA);
		}
		premultipliedR = this.r * premultipliedA;
		premultipliedG = this.g * premultipliedA;
		premultipliedB = this.b * premultipliedA;
		colored = (premultipliedR != 1 || premultipliedG != 1 || premultipliedB != 1);
	}
	
	@Override
	public void setColor(RGBAColor color) {
		setColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	

	@Override
	public void setGreen(float green) {
		this.g = green;
		this.premultipliedG = green * this.premultipliedA;
		colored = (premultipliedR != 1 || premultipliedG != 1 || premultipliedB != 1);
	}

	@Override
	public void setOpacity(float opacity) {
		// An equal opacity returns at once, skipping the subtree walk.
		if (a != opacity) {
			a = opacity;
			
			premultipliedA = ancestorAlpha * a;
			propagateAncestorOpacity(premultipliedA);
			
			premultipliedR = r * premultipliedA;
			premultipliedG = g * premultipliedA;
			premultipliedB = b * premultipliedA;
			colored = (premultipliedR != 1 || premultipliedG != 1 || premultipliedB != 1);
		}
	}

	@Override
	public void setRed(float red) {
		this.r = red;
		this.premultipliedR = red * this.premultipliedA;
		colored = (premultipliedR != 1 || premultipliedG != 1 || premultipliedB != 1);
	}

	/**
	 * Writes only the upper-left 3x3 of t, putting mRC in t[C*4+R] for column-major storage; for
	 * example, m01 lands in t[4]. The translation and the bottom row are kept.
	 */
	public void setTransformArbitrarily(float m00, float m01, float m02,
			float m10, float m11, float m12,
			float m20, float m21, float m22) {

		t[0] = m00;
		t[1] = m10;
		t[2] = m20;
		t[4] = m01;
		t[5] = m11;
		t[6] = m21;
		t[8] = m02;
		t[9] = m12;
		t[10] = m22;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * Writes the x translation, which render applies through glMultMatrixf to this node and its
	 * subtree.
	 */
	public void setX(float x) {
		t[12] = x;
	}
	
	public void setY(float y) {
		t[13] = y;
	}

}
