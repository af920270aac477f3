package com.welronix.ui;

import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * An Object3D is a 3D object within a {@link View3D}.
 * @see View3D
 */
public class Object3D extends AbstractRenderableNode {

  private float x, y, z;
  private float anchorX, anchorY, anchorZ;
  private float scaleX = 1, scaleY = 1, scaleZ = 1;
  /**
   * Rotation matrix by row and column, starting as the identity. recomputeTransformation copies it
   * into t column-major.
   */
  private float rotation00 = 1, rotation01, rotation02, rotation10, rotation11 = 1, rotation12, rotation20, rotation21, rotation22 = 1;

  /**
   * transformType holds these bits. Each combined constant names the bits that are set; for
   * example, NO_ANCHOR is rotation plus scale, value 3. The switches in recomputeTransformation
   * and getWorldPosition rely on these exact values.
   */
  private static final int NONE = 0;
  private static final int ROTATION_BIT = 1 << 0;
  private static final int SCALE_BIT = 1 << 1;
  private static final int ANCHOR_BIT = 1 << 2;
  private static final int NO_ANCHOR = NONE | ROTATION_BIT | SCALE_BIT;
  private static final int NO_SCALE = NONE | ROTATION_BIT | ANCHOR_BIT;
  private static final int NO_ROTATION = NONE | SCALE_BIT | ANCHOR_BIT;
  private static final int ALL = NONE | ROTATION_BIT | SCALE_BIT | ANCHOR_BIT;

  /**
   * ROTATION_BIT is set by every rotation call and cleared only by resetRotation. SCALE_BIT and
   * ANCHOR_BIT are cleared only when the values are exactly 1 and exactly 0.
   */
  private int transformType;

  private static final Point3D tempPoint3D = new Point3D();
  
  /**
   * Scratch output for matrix products, shared by all instances. Each product is copied out right
   * after it is computed.
   */
  protected static final float transformationTemp[] = new float[16];
  protected boolean transformationValid = true;
  
  private Rect.Int hitTestRect;
  protected boolean hitTestRectValid;

  /**
   * Create a new, empty Object3D
   */
  public Object3D() {
    // New objects ignore touches until interaction is enabled. Hit tests and hit rectangles skip
    // children that are not interactive.
    interactionEnabled = false;
  }

  /**
   * Maps the point's clip-space z/w to a 0..1 depth: z/w = -1 gives 0, 0 gives 0.5, and 1 gives 1.
   * A zero w or a negative result counts as no hit.
   */
  private float findDistance(float[] matrix, float x, float y, float z) {
    float w = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];
    float distance = Float.POSITIVE_INFINITY;
    if (w != 0) {
      float newZ = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14];
      distance = 0.5f*(1 + newZ/w);
      if (distance < 0) {
        distance = Float.POSITIVE_INFINITY;
      }
    }
    return distance;

  }

  /**
   * Adds a child node to this Object3D. Remember that any transformations on this Object3D also affect the child.
   * @param child the child to be added.
   */
  public void addChild(Object3D child) {
    addChildNode(child);
  }

  /**
   * Hidden or non-interactive nodes need no rectangle and count as valid. Otherwise the node needs
   * its own valid rectangle, and every child must pass recursively. Every child is cast to
   * Object3D.
   */
  protected boolean areChildrenHitTestRectsValid() {
    if (!interactionEnabled || !visible)
      return true;
    if (hitTestRect != null && hitTestRectValid) {
      Vector children = getChildrenNodes();
      int count = children.size();
      for (int i = 0; i < count; i++) {
        Object3D child = (Object3D) children.elementAt(i);
        boolean valid = child.areChildrenHitTestRectsValid();
        if (!valid)
          return false;
      }
      return true;
    }
    return false;
  }

  protected void computeHitTestRect(View3D view, float[] viewModel, int[] viewport) {
    if (hitTestRect == null)
      hitTestRect = new Rect.Int();

    boolean firstCorner = true;

    // viewModel is overwritten with its product with t and keeps that value for the rest of this
    // call, so children are projected through this node's transform. getRectWithinView restores it
    // afterwards.
    GLUtils.multiply4x4_4x4(viewModel, t, transformationTemp);
    
    // Copy the combined matrix back into viewModel
    viewModel[0] = transformationTemp[0];
    viewModel[1] = transformationTemp[1];
    viewModel[2] = transformationTemp[2];
    viewModel[3] = transformationTemp[3];
    viewModel[4] = transformationTemp[4];
    viewModel[5] = transformationTemp[5];
    viewModel[6] = transformationTemp[6];
    viewModel[7] = transformationTemp[7];
    viewModel[8] = transformationTemp[8];
    viewModel[9] = transformationTemp[9];
    viewModel[10] = transformationTemp[10];
    viewModel[11] = transformationTemp[11];
    viewModel[12] = transformationTemp[12];
    viewModel[13] = transformationTemp[13];
    viewModel[14] = transformationTemp[14];
    viewModel[15] = transformationTemp[15];
    
    if (hasVolume()) {
      firstCorner = true;
      for (int xIndex = 0; xIndex < 2; xIndex++) {
        float x = (xIndex == 0 ? getMinX() : getMaxX());
        for (int yIndex = 0; yIndex < 2; yIndex++) {
          float y = (yIndex == 0 ? getMinY() : getMaxY());
          for (int zIndex = 0; zIndex < 2; zIndex++) {
            float z = (zIndex == 0 ? getMinZ() : getMaxZ());

            float eyeX = viewModel[0] * x + viewModel[4] * y + viewModel[8] * z + viewModel[12];
            float eyeY = viewModel[1] * x + viewModel[5] * y + viewModel[9] * z + viewModel[13];
            float eyeW = viewModel[3] * x + viewModel[7] * y + viewModel[11] * z + viewModel[15];

            // A corner with eyeW 0 cannot be projected and is skipped. If all eight are skipped,
            // firstCorner stays true.
            if (eyeW != 0) {
              // NDC to window: with viewport (0, 0, 320, 480), NDC (0, 0) gives (160, 240). Y is
              // flipped so window y grows downward.
              float windowX = viewport[0] + (1 + eyeX/eyeW) * viewport[2] * 0.5f;
              float windowY = viewport[1] + (1 - eyeY/eyeW) * viewport[3] * 0.5f;

              // Adding 0.5 before the cast rounds non-negative values to the nearest pixel.
              int wx = (int) (windowX + 0.5f);
              int wy = (int) (windowY + 0.5f);

              if (firstCorner) {
                hitTestRect.x = wx;
                hitTestRect.y = wy;
                // The first projected corner seeds a zero-size rectangle, and later corners only
                // widen it. Corners at x 10 then x 4 give x 4, w 6.
                hitTestRect.w = hitTestRect.h = 0;
                firstCorner = false;
              } else {
                if (wx < hitTestRect.x) {
                  hitTestRect.w += hitTestRect.x - wx;
                  hitTestRect.x = wx;
                } else if (wx > hitTestRect.x + hitTestRect.w) {
                  hitTestRect.w = wx - hitTestRect.x;
                }
                if (wy < hitTestRect.y) {
                  hitTestRect.h += hitTestRect.y - wy;
                  hitTestRect.y = wy;
                } else if (wy > hitTestRect.y + hitTestRect.h) {
                  hitTestRect.h = wy - hitTestRect.y;
                }
              }
            } 
          }
        }
      }
    }

    // Children get the already combined viewModel with recompute = true. Each child therefore
    // refreshes its own rectangle and restores the matrix before the next sibling.
    Vector children = getChildrenNodes();
    int childCount = children.size();
    for (int i = 0; i < childCount; i++) {
      Object childObject = children.elementAt(i);
      if (childObject instanceof Object3D) {
        Object3D child = (Object3D) childObject;
        if (child.isInteractionEnabled()) {
          Rect childRect = child.getRectWithinView(view, true, viewModel, viewport);
          // With no volume or no projected corner, the first interactive child's rectangle seeds
          // hitTestRect.
          if (firstCorner) {
            hitTestRect.set(childRect);
            firstCorner = false;
          } else {
            hitTestRect.union(childRect);
          }
        }
      }
    }
  }

  /**
   * Returns the child at the given index
   * @param index The index of the child, from 0 to the number of children minus 1
   * @return The Object3D child
   */
  public Object3D getChildAt(int index) {
    return (Object3D) getNodeAt(index);
  }

  /**
   * Get the extents (smallest and largest X, Y, Z values) of the Object3D.
   * @return an array that contains the extents. The first item in the array is the minimum X value, the 2nd is
   * the maximum X value, the 3rd is the minimum Y value, and so on.
   */
  public float[] getExtents() {
    return getExtents(new float[6]);
  }

  /**
   * Get the extents (smallest and largest X, Y, Z values) of the Object3D.
   * @param outExtents an array in which to return the extents. The first item in the array will be the minimum X value,
   * the 2nd will be the maximum X value, the 3rd will be the minimum Y value, and so on.
   * @return the array that was passed in.
   */
  public float[] getExtents(float[] outExtents) {
    // outExtents must hold at least six entries.
    outExtents[0] = getMinX();
    outExtents[1] = getMaxX();
    outExtents[2] = getMinY();
    outExtents[3] = getMaxY();
    outExtents[4] = getMinZ();
    outExtents[5] = getMaxZ();
    return outExtents;
  }

  /**
   * Builds the matrix from this object's space to clip space: its own t, then each Object3D
   * ancestor's t, then the View3D model view and projection. transTemp, pointTemp and
   * viewArrayTemp are shared by all instances, so calls must not overlap.
   */
  protected float getHitPoint(TouchEvent.Touch touch, Point3D outPoint) {
    System.arraycopy(t, 0, transTemp, 0, 16);
    Node p = parent;
    // Stops at the first ancestor that is not an Object3D. That node must be a View3D, or the
    // method throws.
    while (p instanceof Object3D) {
      Object3D parent = (Object3D) p;
      GLUtils.mutltipyModelViewModelView(parent.t, transTemp, transformationTemp);
      
      // Copy the combined matrix back into transTemp
      transTemp[0] = transformationTemp[0];
      transTemp[1] = transformationTemp[1];
      transTemp[2] = transformationTemp[2];
      transTemp[3] = transformationTemp[3];
      transTemp[4] = transformationTemp[4];
      transTemp[5] = transformationTemp[5];
      transTemp[6] = transformationTemp[6];
      transTemp[7] = transformationTemp[7];
      transTemp[8] = transformationTemp[8];
      transTemp[9] = transformationTemp[9];
      transTemp[10] = transformationTemp[10];
      transTemp[11] = transformationTemp[11];
      transTemp[12] = transformationTemp[12];
      transTemp[13] = transformationTemp[13];
      transTemp[14] = transformationTemp[14];
      transTemp[15] = transformationTemp[15];
      
      p = parent.parent;
    }

    if (p instanceof View3D) {
      View3D view = (View3D) p;
      GLUtils.mutltipyModelViewModelView(view.getModelView(), transTemp, transformationTemp);
      GLUtils.multiplyProjModelView(view.getProjection(), transformationTemp, transTemp);
      viewArrayTemp[0] = view.getX();
      viewArrayTemp[1] = view.getY();
      viewArrayTemp[2] = view.getWidth();
      viewArrayTemp[3] = view.getHeight();

      Point windowPoint = touch.getLocationInView(view, pointTemp);
      // Flips y so it counts from the bottom row. With height 480, y 0 becomes 479.
      windowPoint.setY(viewArrayTemp[3] - windowPoint.getY() - 1);
      return getHitPoint(transTemp, viewArrayTemp, windowPoint, outPoint);
    } else {
      // Reached when the ancestor chain ends without a View3D, for example when there is no
      // parent.
      throw new IllegalStateException("No view 3d in object3d ancestory");
    }
  }
  
  private static final Point.Int pointTemp = new Point.Int(0,0);
  private static final int[] viewArrayTemp = new int[4];
  private static final float[] transTemp = new float[16];

  /**
   * viewArray is the viewport x, y, width and height. Returns the depth of the nearest box face
   * crossed by the ray through point, as 0.5*(1 + z/w), or POSITIVE_INFINITY on a miss. outPoint
   * may be null and is written only on a hit.
   */
  protected float getHitPoint(float[] view, int[] viewArray, Point point, Point3D outPoint) {
    try {
      GLUtils.Unprojector unprojector = new GLUtils.Unprojector(view, viewArray);

      // Unprojecting at window depth 0 and 1 gives the near and far points of the touch ray in
      // object space. Their difference is the ray direction.
      unprojector.unproject(point.getXf(), point.getYf(), 0, outputCoordinatesTemp);
      float eyeX = outputCoordinatesTemp[0];
      float eyeY = outputCoordinatesTemp[1];
      float eyeZ = outputCoordinatesTemp[2];

      unprojector.unproject(point.getXf(), point.getYf(), 1, outputCoordinatesTemp);
      float dx = outputCoordinatesTemp[0] - eyeX;
      float dy = outputCoordinatesTemp[1] - eyeY;
      float dz = outputCoordinatesTemp[2] - eyeZ;

      // Now check the six sides of the box against the line. If it intersects any of the sides,
      // then we look at where the
      // line passes into the box. For each candidate hit point, we take the distance (in projected NDC)
      // and the closest distance is the winner
      float maxX = getMaxX();
      float minX = getMinX();
      float maxY = getMaxY();
      float minY = getMinY();
      float maxZ = getMaxZ();
      float minZ = getMinZ();

      float x = 0, y = 0, z = 0;
      float minDistance = Float.POSITIVE_INFINITY;
      for (int i = 0; i < 6; i++) {
        // This local t is the ray parameter and hides the field t inside the loop.
        float x0, y0, z0, t;
        switch (i) {
          case 0:
            x0 = maxX;
            // If the ray is parallel to a face, the division by zero gives an infinite or NaN
            // coordinate. The range test below then fails, and that face is skipped.
            t = (x0 - eyeX) / dx;
            y0 = t * dy + eyeY;
            z0 = t * dz + eyeZ;
            break;
          case 1:
            x0 = minX;
            t = (x0 - eyeX) / dx;
            y0 = t * dy + eyeY;
            z0 = t * dz + eyeZ;
            break;
          case 2:
            y0 = maxY;
            t = (y0 - eyeY) / dy;
            x0 = t * dx + eyeX;
            z0 = t * dz + eyeZ;
            break;
          case 3:
            y0 = minY;
            t = (y0 - eyeY) / dy;
            x0 = t * dx + eyeX;
            z0 = t * dz + eyeZ;
            break;
          case 4:
            z0 = maxZ;
            t = (z0 - eyeZ) / dz;
            x0 = t * dx + eyeX;
            y0 = t * dy + eyeY;
            break;
          default:
            z0 = minZ;
            t = (z0 - eyeZ) / dz;
            x0 = t * dx + eyeX;
            y0 = t * dy + eyeY;
            break;
        }
        // Both the entry and exit faces can pass this test. Keeping the smallest depth picks the
        // face nearest the viewer.
        if (x0 >= minX && x0 <= maxX && y0 >= minY && y0 <= maxY && z0 >= minZ && z0 <= maxZ) {
          // The line intersects this side
          float d = findDistance(view, x0, y0, z0);
          if (d < minDistance) {
            minDistance = d;
            x = x0;
            y = y0;
            z = z0;
          }
        }
      }
      if (minDistance < Float.POSITIVE_INFINITY && outPoint != null) {
        outPoint.set(x, y, z);
      }

      return minDistance;
    } catch (IllegalArgumentException e) {
      return Float.POSITIVE_INFINITY; // The point could not be unprojected
    }
  }

  private static final float[] outputCoordinatesTemp = new float[3];

  /**
   * Get the largest X value of the Object3D.
   * @return the largest X value.
   */
  public float getMaxX() {
    // The default box spans -0.5 to 0.5 on every axis. Hit testing and hit rectangles read only
    // these six getters, so overriding them changes the box.
    return 0.5f;
  }

  /**
   * Get the largest Y value of the Object3D.
   * @return the largest Y value.
   */
  public float getMaxY() {
    return 0.5f;
  }

  /**
   * Get the largest Z value of the Object3D.
   * @return the largest Z value.
   */
  public float getMaxZ() {
    return 0.5f;
  }

  /**
   * Get the smallest X value of the Object3D.
   * @return the smallest X value.
   */
  public float getMinX() {
    return -0.5f;
  }

  /**
   * Get the smallest Y value of the Object3D.
   * @return the smallest Y value.
   */
  public float getMinY() {
    return -0.5f;
  }

  /**
   * Get the smallest Z value of the Object3D.
   * @return the smallest Z value.
   */
  public float getMinZ() {
    return -0.5f;
  }

  /**
   * Reuses the cached rectangle when the walk below finds it valid; otherwise asks the view to
   * recompute every hit rectangle.
   */
  public Rect getRectWithinView(View3D view) {
    boolean valid = areChildrenHitTestRectsValid();
    Node p = parent;
    if (!valid) {
      while (!valid && p instanceof Object3D) {
        valid |= ((Object3D) p).isHitTestRectValid();
        p = p.parent;
      }
    }
    // Camera movement is checked only when the walk above ended at view.
    if (p == view) {
      if (!valid || view.hasCameraMovedSinceLastHitTest())
        valid = false;
      else
        valid = true;
    }
    if (!valid) {
      view.recomputeHitTestRectangles();
    }
    return hitTestRect;
  }

  public Rect getRectWithinView(View3D view, boolean recompute, float[] viewModel, int[] viewport) {
    // recompute forces a rebuild even when this subtree already counts as valid.
    if (recompute || !areChildrenHitTestRectsValid()) {
      float[] matrix = viewModel;
      // computeHitTestRect overwrites viewModel. The sixteen entries are saved in locals and
      // written back, so the caller and later siblings see the matrix unchanged.
      float tm0 = matrix[0], tm1 = matrix[1], tm2 = matrix[2], tm3 = matrix[3], tm4 = matrix[4], tm5 = matrix[5], tm6 = matrix[6], tm7 = matrix[7], tm8 = matrix[8], tm9 = matrix[9], tm10 = matrix[10], tm11 = matrix[11], tm12 = matrix[12], tm13 = matrix[13], tm14 = matrix[14], tm15 = matrix[15];
      computeHitTestRect(view, viewModel, viewport);
      matrix[0] = tm0;
      matrix[1] = tm1;
      matrix[2] = tm2;
      matrix[3] = tm3;
      matrix[4] = tm4;
      matrix[5] = tm5;
      matrix[6] = tm6;
      matrix[7] = tm7;
      matrix[8] = tm8;
      matrix[9] = tm9;
      matrix[10] = tm10;
      matrix[11] = tm11;
      matrix[12] = tm12;
      matrix[13] = tm13;
      matrix[14] = tm14;
      matrix[15] = tm15;
      hitTestRectValid = true;
    }
    return hitTestRect;
  }

  /**
   * Get the Object3D's rotation.
   * @param outputArray An array that will receive the results of the rotation. The 9 floats in the array represent a
   * 3x3 matrix. The first 3 floats are the first row, the next 3 are the second row, and so on.
   */
  public void getRotation(float[] outputArray) {
    // Output is row-major, outputArray[row*3 + col], and needs at least nine entries.
    outputArray[0 * 3 + 0] = rotation00;
    outputArray[0 * 3 + 1] = rotation01;
    outputArray[0 * 3 + 2] = rotation02;
    outputArray[1 * 3 + 0] = rotation10;
    outputArray[1 * 3 + 1] = rotation11;
    outputArray[1 * 3 + 2] = rotation12;
    outputArray[2 * 3 + 0] = rotation20;
    outputArray[2 * 3 + 1] = rotation21;
    outputArray[2 * 3 + 2] = rotation22;
  }

  /**
   * Get the scale for the X axis.
   * @return the scale for the X axis.
   */
  public float getScaleX() {
    return scaleX;
  }

  /**
   * Get the scale for the Y axis.
   * @return the scale for the Y axis.
   */
  public float getScaleY() {
    return scaleY;
  }

  /**
   * Get the scale for the Z axis.
   * @return the scale for the Z axis.
   */
  public float getScaleZ() {
    return scaleZ;
  }

  /**
   * Get the {@link View3D} that contains this Object3D.
   * @return the View3D that contains this Object3D, or null if it is not part of a View3D.
   */
  public View3D getView() {
    // Walks past any number of Object3D ancestors and returns null when no View3D is above.
    Node p = getParentNode();
    while (p != null && !(p instanceof View3D))
      p = p.getParentNode();
    return (View3D) p;
  }

  /**
   * Convert this Object3D's position to world coordinates, accounting for rotation, scale, and anchorpoints of
   * parent and ancestor Object3Ds.
   * @param outputPoint A Point3D that contains the transformed position.
   */
  public void getWorldPosition(Point3D outputPoint) {
    // Starts from this node's raw position, so its own anchor, rotation and scale are not applied.
    // Only the ancestors' transforms are.
    outputPoint.x = x;
    outputPoint.y = y;
    outputPoint.z = z;
    Node p = parent;
    while (p instanceof Object3D) {
      Object3D parent = (Object3D) p;
      // Stale ancestors are rebuilt here, so this call can write to their t.
      if (!parent.transformationValid)
        parent.recomputeTransformation();
      float newX, newY, newZ;
      // transformType is 0..7, and every value has a case. Translation-only cases add t[12..14],
      // which already hold the anchor offset. Scale-only cases use just the diagonal.
      switch (parent.transformType) {
        case NONE:
        case ANCHOR_BIT:
          outputPoint.x += parent.t[12];
          outputPoint.y += parent.t[13];
          outputPoint.z += parent.t[14];
          break;
        case ROTATION_BIT:
        case NO_ANCHOR:
        case NO_SCALE:
        case ALL:
          newX = parent.t[0] * outputPoint.x + parent.t[4] * outputPoint.y + parent.t[8] * outputPoint.z + parent.t[12];
          newY = parent.t[1] * outputPoint.x + parent.t[5] * outputPoint.y + parent.t[9] * outputPoint.z + parent.t[13];
          newZ = parent.t[2] * outputPoint.x + parent.t[6] * outputPoint.y + parent.t[10] * outputPoint.z + parent.t[14];
          outputPoint.x = newX;
          outputPoint.y = newY;
          outputPoint.z = newZ;
          break;
        case SCALE_BIT:
        case NO_ROTATION:
          newX = outputPoint.x * parent.t[0] + parent.t[12];
          newY = outputPoint.y * parent.t[5] + parent.t[13];
          newZ = outputPoint.z * parent.t[10] + parent.t[14];
          outputPoint.x = newX;
          outputPoint.y = newY;
          outputPoint.z = newZ;
          break;
        default:
          break;
      }

      p = parent.parent;
    }
  }

  /**
   * Convert this Object3D's X coordinate to world coordinates, accounting for rotation, scale, and anchorpoints of
   * parent and ancestor Object3Ds.
   * @return The transformed X coordinate
   */
  public float getWorldX() {
    // tempPoint3D is static and shared, so each of getWorldX, getWorldY and getWorldZ walks the
    // ancestors again and overwrites the others' result.
    getWorldPosition(tempPoint3D);
    return tempPoint3D.x;
  }

  /**
   * Convert this Object3D's Y coordinate to world coordinates, accounting for rotation, scale, and anchorpoints of
   * parent and ancestor Object3Ds.
   * @return The transformed Y coordinate
   */
  public float getWorldY() {
    getWorldPosition(tempPoint3D);
    return tempPoint3D.y;
  }

  /**
   * Convert this Object3D's Z coordinate to world coordinates, accounting for rotation, scale, and anchorpoints of
   * parent and ancestor Object3Ds.
   * @return The transformed Z coordinate
   */
  public float getWorldZ() {
    getWorldPosition(tempPoint3D);
    return tempPoint3D.z;
  }

  /**
   * Get the Object3D's X position.
   * @return the X position relative to its parent Object3D (or the {@link View3D})
   */
  public float getX() {
    return x;
  }

  /**
   * Get the Object3D's Y position.
   * @return the Y position relative to its parent Object3D (or the {@link View3D})
   */
  public float getY() {
    return y;
  }

  /**
   * Get the Object3D's Z position.
   * @return the Z position relative to its parent Object3D (or the {@link View3D})
   */
  public float getZ() {
    return z;
  }

  /**
   * Returning false makes hit tests and hit rectangles use only the children.
   */
  protected boolean hasVolume() {
    return true;
  }

  /**
   * bestDepth[0] is shared across the whole walk. A node counts as hit only if its depth beats the
   * value already there, so the caller seeds it, for example with POSITIVE_INFINITY. Returns the
   * nearest hit in this subtree, or null.
   */
  public Object3D hitTestWithDepth(View3D view, float[] viewModel, int[] viewport, Point eventLocation,
          float[] bestDepth) {
    // viewModel is changed below and put back before returning, so siblings see their parent's
    // matrix.
    float originalViewModel[] = new float[16];
    System.arraycopy(viewModel, 0, originalViewModel, 0, 16);
    GLUtils.multiply4x4_4x4(viewModel, t, transformationTemp);

    // Copy the combined matrix back into viewModel
    viewModel[0] = transformationTemp[0];
    viewModel[1] = transformationTemp[1];
    viewModel[2] = transformationTemp[2];
    viewModel[3] = transformationTemp[3];
    viewModel[4] = transformationTemp[4];
    viewModel[5] = transformationTemp[5];
    viewModel[6] = transformationTemp[6];
    viewModel[7] = transformationTemp[7];
    viewModel[8] = transformationTemp[8];
    viewModel[9] = transformationTemp[9];
    viewModel[10] = transformationTemp[10];
    viewModel[11] = transformationTemp[11];
    viewModel[12] = transformationTemp[12];
    viewModel[13] = transformationTemp[13];
    viewModel[14] = transformationTemp[14];
    viewModel[15] = transformationTemp[15];

    Object3D hit = null;
    if (hasVolume()) {
      float d = getHitPoint(viewModel, viewport, eventLocation, null);
      if (d < bestDepth[0]) {
        bestDepth[0] = d;
        hit = this;
      }
    }

    Vector children = getChildrenNodes();
    int count = children.size();
    for (int i = 0; i < count; i++) {
      Object childObject = children.elementAt(i);
      if (childObject instanceof Object3D) {
        Object3D child = (Object3D) childObject;
        if (child.isInteractionEnabled()) {
          Object3D childHit = child.hitTestWithDepth(view, viewModel, viewport, eventLocation, bestDepth);
          // A non-null childHit has just lowered bestDepth[0], so it is closer than anything found
          // before it, including this node.
          if (childHit != null)
            hit = childHit;
        }
      }
    }

    // Restore the original viewModel
    viewModel[0] = originalViewModel[0];
    viewModel[1] = originalViewModel[1];
    viewModel[2] = originalViewModel[2];
    viewModel[3] = originalViewModel[3];
    viewModel[4] = originalViewModel[4];
    viewModel[5] = originalViewModel[5];
    viewModel[6] = originalViewModel[6];
    viewModel[7] = originalViewModel[7];
    viewModel[8] = originalViewModel[8];
    viewModel[9] = originalViewModel[9];
    viewModel[10] = originalViewModel[10];
    viewModel[11] = originalViewModel[11];
    viewModel[12] = originalViewModel[12];
    viewModel[13] = originalViewModel[13];
    viewModel[14] = originalViewModel[14];
    viewModel[15] = originalViewModel[15];

    return hit;
  }

  /**
   *
   * @param child the Object3D to insert
   * @param index the index at which the child should be inserted
   * @see #addChild(Object3D)
   */
  public void insertChild(Object3D child, int index) {
    insertChildNode(child, index);
  }

  boolean isHitTestRectValid() {
    return hitTestRectValid;
  }

  /**
   * Returns whether this Object3D responds to touch events (ignoring its {@link View3D}'s
   * {@link View3D#isInteractionEnabled()} value)
   * 
   * @see View3D#isInteractionEnabled()
   */
  @Override
  public boolean isInteractionEnabled() {
    // A hidden object never responds to touches, whatever the flag says.
    return visible && super.isInteractionEnabled();
  }

  protected void recomputeTransformation() {
    // The upper 3x3 of t is column-major: rotationRC goes to t[R + C*4]. Scale multiplies column
    // C, so with both rotation and scale each column is the rotation column times that axis's
    // scale. Values 0 and 4 have neither rotation nor scale and get the identity.
    switch (transformType) {
      case NONE:
      case ANCHOR_BIT:
        t[0 + 0*4] = 1;
        t[0 + 1*4] = 0;
        t[0 + 2*4] = 0;

        t[1 + 0*4] = 0;
        t[1 + 1*4] = 1;
        t[1 + 2*4] = 0;

        t[2 + 0*4] = 0;
        t[2 + 1*4] = 0;
        t[2 + 2*4] = 1;
        break;
      case ROTATION_BIT:
      case NO_SCALE:
        t[0 + 0*4] = rotation00;
        t[0 + 1*4] = rotation01;
        t[0 + 2*4] = rotation02;

        t[1 + 0*4] = rotation10;
        t[1 + 1*4] = rotation11;
        t[1 + 2*4] = rotation12;

        t[2 + 0*4] = rotation20;
        t[2 + 1*4] = rotation21;
        t[2 + 2*4] = rotation22;
        break;
      case SCALE_BIT:
      case NO_ROTATION:
        t[0 + 0*4] = scaleX;
        t[0 + 1*4] = 0;
        t[0 + 2*4] = 0;

        t[1 + 0*4] = 0;
        t[1 + 1*4] = scaleY;
        t[1 + 2*4] = 0;

        t[2 + 0*4] = 0;
        t[2 + 1*4] = 0;
        t[2 + 2*4] = scaleZ;
        break;
      default: // rotation and scale
        t[0 + 0*4] = rotation00 * scaleX;
        t[0 + 1*4] = rotation01 * scaleY;
        t[0 + 2*4] = rotation02 * scaleZ;

        t[1 + 0*4] = rotation10 * scaleX;
        t[1 + 1*4] = rotation11 * scaleY;
        t[1 + 2*4] = rotation12 * scaleZ;

        t[2 + 0*4] = rotation20 * scaleX;
        t[2 + 1*4] = rotation21 * scaleY;
        t[2 + 2*4] = rotation22 * scaleZ;
        break;
    }
    // The translation column is position minus the 3x3 part times the anchor, so the anchor point
    // lands exactly on (x, y, z). With scale 2, anchor (1, 0, 0) and position (5, 0, 0), t[12] is
    // 5 - 2*1 = 3, and the anchor maps to 2*1 + 3 = 5.
    switch (transformType) {
      case NONE:
      case SCALE_BIT:
      case ROTATION_BIT:
      case SCALE_BIT | ROTATION_BIT:
        t[0 + 3*4] = x;
        t[1 + 3*4] = y;
        t[2 + 3*4] = z;
        break;
      case ANCHOR_BIT:
        t[0 + 3*4] = x - anchorX;
        t[1 + 3*4] = y - anchorY;
        t[2 + 3*4] = z - anchorZ;
        break;
      case NO_SCALE:
        t[0 + 3*4] = x - anchorX * rotation00 - anchorY * rotation01 - anchorZ * rotation02;
        t[1 + 3*4] = y - anchorX * rotation10 - anchorY * rotation11 - anchorZ * rotation12;
        t[2 + 3*4] = z - anchorX * rotation20 - anchorY * rotation21 - anchorZ * rotation22;
        break;
      case NO_ROTATION:
        t[0 + 3*4] = x - scaleX * anchorX;
        t[1 + 3*4] = y - scaleY * anchorY;
        t[2 + 3*4] = z - scaleZ * anchorZ;
        break;
      default: // ALL
        t[0 + 3*4] = x - scaleX * anchorX * rotation00 - scaleY * anchorY * rotation01 - scaleZ * anchorZ * rotation02;
        t[1 + 3*4] = y - scaleX * anchorX * rotation10 - scaleY * anchorY * rotation11 - scaleZ * anchorZ * rotation12;
        t[2 + 3*4] = z - scaleX * anchorX * rotation20 - scaleY * anchorY * rotation21 - scaleZ * anchorZ * rotation22;
        break;
    }

    transformationValid = true;
    // Any rebuild of t makes this node's screen rectangle stale. Setters only clear
    // transformationValid, so the rectangle is marked stale only once something calls this method.
    hitTestRectValid = false;
  }

  @Override
  public void render(GL10 gl) {
    // Rebuilds t before drawing, so pending position, rotation, scale or anchor changes show in
    // this frame.
    if (!transformationValid)
      recomputeTransformation();
    super.render(gl);
  }

  /**
   * Set the Object3D's rotation to the identity (0 rotation).
   */
  public void resetRotation() {
    rotation22 = rotation11 = rotation00 = 1.0f;
    rotation21 = rotation20 = rotation12 = rotation10 = rotation02 = rotation01 = 0.0f;
    // Clearing ROTATION_BIT lets recomputeTransformation skip the rotation terms again.
    transformType &= ~ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around the parent's X axis.
   * @param angle the amount in radians to rotate.
   */
  public void rotateParentX(float angle) {
    // Rotating about a parent axis premultiplies, R = Rx * R, so only rows 1 and 2 change.
    float sin_a = (float) Math.sin(angle);
    float cos_a = (float) Math.cos(angle);

    float m10 = cos_a*rotation10 - sin_a*rotation20;
    float m11 = cos_a*rotation11 - sin_a*rotation21;
    float m12 = cos_a*rotation12 - sin_a*rotation22;
    float m20 = sin_a*rotation10 + cos_a*rotation20;
    float m21 = sin_a*rotation11 + cos_a*rotation21;
    float m22 = sin_a*rotation12 + cos_a*rotation22;

    rotation10 = m10;
    rotation11 = m11;
    rotation12 = m12;
    rotation20 = m20;
    rotation21 = m21;
    rotation22 = m22;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around the parent's Y axis.
   * @param angle the amount in radians to rotate.
   */
  public void rotateParentY(float angle) {
    // Premultiplies, R = Ry * R, so only rows 0 and 2 change.
    float sin_a = (float) Math.sin(angle);
    float cos_a = (float) Math.cos(angle);

    float m00 = cos_a*rotation00 + sin_a*rotation20;
    float m01 = cos_a*rotation01 + sin_a*rotation21;
    float m02 = cos_a*rotation02 + sin_a*rotation22;
    float m20 = cos_a*rotation20 - sin_a*rotation00;
    float m21 = cos_a*rotation21 - sin_a*rotation01;
    float m22 = cos_a*rotation22 - sin_a*rotation02;


    rotation00 = m00;
    rotation01 = m01;
    rotation02 = m02;
    rotation20 = m20;
    rotation21 = m21;
    rotation22 = m22;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around the parent's Z axis.
   * @param angle the amount in radians to rotate.
   */
  public void rotateParentZ(float angle) {
    // Premultiplies, R = Rz * R, so only rows 0 and 1 change.
    float sin_a = (float) Math.sin(angle);
    float cos_a = (float) Math.cos(angle);

    float m00 = cos_a*rotation00 - sin_a*rotation10;
    float m01 = cos_a*rotation01 - sin_a*rotation11;
    float m02 = cos_a*rotation02 - sin_a*rotation12;
    float m10 = sin_a*rotation00 + cos_a*rotation10;
    float m11 = sin_a*rotation01 + cos_a*rotation11;
    float m12 = sin_a*rotation02 + cos_a*rotation12;

    rotation00 = m00;
    rotation01 = m01;
    rotation02 = m02;
    rotation10 = m10;
    rotation11 = m11;
    rotation12 = m12;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around an arbitrary axis. The axis is specified in the Object3D's internal coordinate system. 
   * For example, if the Object3D is currently rotated 45&deg; around the Y axis and you ask it to rotate around the
   * X axis, the Object3D will rotate around the Y axis, not the parent's X axis.
   * @param radians The amount in radians to rotate.
   * @param x the X component of the rotation axis. This must be a unit vector.
   * @param y the Y component of the rotation axis. This must be a unit vector.
   * @param z the Z component of the rotation axis. This must be a unit vector.
   */
  public void rotateRad(float radians, float x, float y, float z) {
    float cx, sx, cy, sy, cz, sz;

    cx = (float) Math.cos(radians);
    sx = (float) Math.sin(radians);

    cy = 1 - cx;
    sy = x * y;
    sz = x * z;
    cz = y * z;
    // a, b and c are the rows of the axis-angle matrix A. The product below is R * A, so the axis
    // is in this object's own frame.
    float a0 = x * x * cy + cx;
    float a1 = sy * cy - z * sx;
    float a2 = sz * cy + y * sx;
    float b0 = sy * cy + z * sx;
    float b1 = y * y * cy + cx;
    float b2 = cz * cy - x * sx;
    float c0 = sz * cy - y * sx;
    float c1 = sx * x + cz * cy;
    float c2 = cx + z * z * cy;

    float m00 = a0*rotation00 + b0*rotation01 + c0*rotation02;
    float m01 = a1*rotation00 + b1*rotation01 + c1*rotation02;
    float m02 = a2*rotation00 + b2*rotation01 + c2*rotation02;
    float m10 = a0*rotation10 + b0*rotation11 + c0*rotation12;
    float m11 = a1*rotation10 + b1*rotation11 + c1*rotation12;
    float m12 = a2*rotation10 + b2*rotation11 + c2*rotation12;
    float m20 = a0*rotation20 + b0*rotation21 + c0*rotation22;
    float m21 = a1*rotation20 + b1*rotation21 + c1*rotation22;
    float m22 = a2*rotation20 + b2*rotation21 + c2*rotation22;


    rotation00 = m00;
    rotation01 = m01;
    rotation02 = m02;
    rotation10 = m10;
    rotation11 = m11;
    rotation12 = m12;
    rotation20 = m20;
    rotation21 = m21;
    rotation22 = m22;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around an arbitrary axis. The axis is specified in the Object3D's parent's coordinate system. 
   * For example, if the Object3D is currently rotated 45&deg; around the Y axis and you ask it to rotate around the
   * X axis, the Object3D will rotate around the parent's X axis, which is the parent's parent's Y axis.
   * @param radians The amount in radians to rotate.
   * @param x the X component of the rotation axis. This must be a unit vector.
   * @param y the Y component of the rotation axis. This must be a unit vector.
   * @param z the Z component of the rotation axis. This must be a unit vector.
   */
  public void rotateWorldRad(float radians, float x, float y, float z) {
    float cx, sx, cy, sy, cz, sz;

    cx = (float) Math.cos(radians);
    sx = (float) Math.sin(radians);

    cy = 1 - cx;
    sy = x * y;
    sz = x * z;
    cz = y * z;
    // Same A as in rotateRad, but the product is A * R, so the axis is in the parent's frame.
    float a0 = x * x * cy + cx;
    float a1 = sy * cy - z * sx;
    float a2 = sz * cy + y * sx;
    float b0 = sy * cy + z * sx;
    float b1 = y * y * cy + cx;
    float b2 = cz * cy - x * sx;
    float c0 = sz * cy - y * sx;
    float c1 = sx * x + cz * cy;
    float c2 = cx + z * z * cy;

    float m00 = a0*rotation00 + a1*rotation10 + a2*rotation20;
    float m01 = a0*rotation01 + a1*rotation11 + a2*rotation21;
    float m02 = a0*rotation02 + a1*rotation12 + a2*rotation22;
    float m10 = b0*rotation00 + b1*rotation10 + b2*rotation20;
    float m11 = b0*rotation01 + b1*rotation11 + b2*rotation21;
    float m12 = b0*rotation02 + b1*rotation12 + b2*rotation22;
    float m20 = c0*rotation00 + c1*rotation10 + c2*rotation20;
    float m21 = c0*rotation01 + c1*rotation11 + c2*rotation21;
    float m22 = c0*rotation02 + c1*rotation12 + c2*rotation22;

    rotation00 = m00;
    rotation01 = m01;
    rotation02 = m02;
    rotation10 = m10;
    rotation11 = m11;
    rotation12 = m12;
    rotation20 = m20;
    rotation21 = m21;
    rotation22 = m22;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around its own X axis.
   * @param angle the amount in radians to rotate.
   */
  public void rotateX(float angle) {
    // Rotating about its own axis postmultiplies, R = R * Rx, so only columns 1 and 2 change.
    float sin_a = (float) Math.sin(angle);
    float cos_a = (float) Math.cos(angle);

    float m01 = cos_a*rotation01 + sin_a*rotation02;
    float m11 = cos_a*rotation11 + sin_a*rotation12;
    float m21 = cos_a*rotation21 + sin_a*rotation22;
    float m02 = cos_a*rotation02 - sin_a*rotation01;
    float m12 = cos_a*rotation12 - sin_a*rotation11;
    float m22 = cos_a*rotation22 - sin_a*rotation21;

    rotation01 = m01;
    rotation11 = m11;
    rotation21 = m21;
    rotation02 = m02;
    rotation12 = m12;
    rotation22 = m22;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around its own Y axis.
   * @param angle the amount in radians to rotate.
   */
  public void rotateY(float angle) {
    // Postmultiplies, R = R * Ry, so only columns 0 and 2 change.
    float sin_a = (float) Math.sin(angle);
    float cos_a = (float) Math.cos(angle);

    float m00 = cos_a*rotation00 - sin_a*rotation02;
    float m10 = cos_a*rotation10 - sin_a*rotation12;
    float m20 = cos_a*rotation20 - sin_a*rotation22;
    float m02 = sin_a*rotation00 + cos_a*rotation02;
    float m12 = sin_a*rotation10 + cos_a*rotation12;
    float m22 = sin_a*rotation20 + cos_a*rotation22;

    rotation00 = m00;
    rotation10 = m10;
    rotation20 = m20;
    rotation02 = m02;
    rotation12 = m12;
    rotation22 = m22;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Rotate the Object3D around its own Z axis.
   * @param angle the amount in radians to rotate.
   */
  public void rotateZ(float angle) {
    // Postmultiplies, R = R * Rz, so only columns 0 and 1 change.
    float sin_a = (float) Math.sin(angle);
    float cos_a = (float) Math.cos(angle);

    float m00 = cos_a*rotation00 + sin_a*rotation01;
    float m10 = cos_a*rotation10 + sin_a*rotation11;
    float m20 = cos_a*rotation20 + sin_a*rotation21;
    float m01 = cos_a*rotation01 - sin_a*rotation00;
    float m11 = cos_a*rotation11 - sin_a*rotation10;
    float m21 = cos_a*rotation21 - sin_a*rotation20;

    rotation00 = m00;
    rotation10 = m10;
    rotation20 = m20;
    rotation01 = m01;
    rotation11 = m11;
    rotation21 = m21;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Move the anchor point of the Object3D.
   *
   * @param x The new X coordinate of the anchor point relative to the Object3D's position.
   * @param y The new Y coordinate of the anchor point relative to the Object3D's position.
   * @param z The new Z coordinate of the anchor point relative to the Object3D's position.
   */
  public void setAnchorPoint(float x, float y, float z) {
    // The 3x3 part of t is read below, so it must reflect the current rotation and scale first.
    if (!transformationValid)
      recomputeTransformation();
    // Shifts the position by the 3x3 part times the anchor change, so the translation x - M*anchor
    // stays the same and the object does not move. Example: with scale 2, moving the anchor from 0
    // to (1, 0, 0) raises x by 2, and x - 2*1 is unchanged.
    float dx = x - anchorX;
    float dy = y - anchorY;
    float dz = z - anchorZ;
    float newX = this.x + dx * (t[0 + 0 * 4]) + dy * (t[0 + 1 * 4])
            + dz * (t[0 + 2 * 4]);
    float newY = this.y + dx * (t[1 + 0 * 4]) + dy * (t[1 + 1 * 4])
            + dz * (t[1 + 2 * 4]);
    float newZ = this.z + dx * (t[2 + 0 * 4]) + dy * (t[2 + 1 * 4])
            + dz * (t[2 + 2 * 4]);

    this.x = newX;
    this.y = newY;
    this.z = newZ;

    anchorX = x;
    anchorY = y;
    anchorZ = z;
    // The anchor bit is cleared only for an anchor of exactly zero, which lets
    // recomputeTransformation skip the anchor terms.
    if (x == 0 && y == 0 && z == 0)
      transformType &= ~ANCHOR_BIT;
    else
      transformType |= ANCHOR_BIT;

    transformationValid = false;
  }

  /**
   * Set the Object3D's position in 3D space.
   *
   * @param x The new X coordinate relative to the View3D (or parent Object3D).
   * @param y The new Y coordinate relative to the View3D (or parent Object3D).
   * @param z The new Z coordinate relative to the View3D (or parent Object3D).
   */
  public void setPosition(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
    // The matrix and hit rectangle are rebuilt lazily; see recomputeTransformation.
    transformationValid = false;
  }

  /**
   * Set the Object3D's rotation around an arbitrary axis.
   *
   * @param angle The angle (in radians) to rotate around the axis.
   * @param x the X component of the rotation axis. This must be a unit vector.
   * @param y the Y component of the rotation axis. This must be a unit vector.
   * @param z the Z component of the rotation axis. This must be a unit vector.
   */
  public void setRotateRad(float angle, float x, float y, float z) {
    float cx, sx, cy, sy, cz, sz;

    cx = (float) Math.cos(angle);
    sx = (float) Math.sin(angle);

    cy = 1 - cx;
    sy = x * y;
    sz = x * z;
    cz = y * z;
    // For angle pi/2 about (0, 0, 1), rotation00 comes out near 0, rotation01 is -1 and rotation10
    // is 1, so (1, 0, 0) maps to (0, 1, 0).
    rotation00 = x * x * cy + cx;
    rotation01 = sy * cy - z * sx;
    rotation02 = sz * cy + y * sx;
    rotation10 = sy * cy + z * sx;
    rotation11 = y * y * cy + cx;
    rotation12 = cz * cy - x * sx;
    rotation20 = sz * cy - y * sx;
    rotation21 = sx * x + cz * cy;
    rotation22 = cx + z * z * cy;

    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Arguments are row-major: rotationRC is row R, column C.
   */
  public void setRotationArbitrary(float rotation00, float rotation01, float rotation02, 
          float rotation10, float rotation11, float rotation12, 
          float rotation20, float rotation21, float rotation22) {
    // No normalization is done, so a non-orthonormal matrix also scales or skews. ROTATION_BIT is
    // set even for the identity.
    this.rotation00 = rotation00;
    this.rotation01 = rotation01;
    this.rotation02 = rotation02;
    this.rotation10 = rotation10;
    this.rotation11 = rotation11;
    this.rotation12 = rotation12;
    this.rotation20 = rotation20;
    this.rotation21 = rotation21;
    this.rotation22 = rotation22;
    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Set an arbitrary rotation matrix. This doesn't necessarily have to be orthonormal. The values are given in row
   * major order. So after calling this method, the new rotation matrix will be:
   *
   * <pre>
   * m[row*3+col].
   * </pre>
   *
   * @param m The matrix values.
   */
  public void setRotationArbitrary(float[] m) {
    rotation00 = m[0 * 3 + 0];
    rotation01 = m[0 * 3 + 1];
    rotation02 = m[0 * 3 + 2];
    rotation10 = m[1 * 3 + 0];
    rotation11 = m[1 * 3 + 1];
    rotation12 = m[1 * 3 + 2];
    rotation20 = m[2 * 3 + 0];
    rotation21 = m[2 * 3 + 1];
    rotation22 = m[2 * 3 + 2];
    transformType |= ROTATION_BIT;
    transformationValid = false;
  }

  /**
   * Set the Object3D's uniform scale.
   *
   * @param scale The new scale to use for the X, Y, and Z axes.
   */
  public void setScale(float scale) {
    setScale(scale, scale, scale);
  }

  /**
   * Set the Object3D's scale for each axis.
   *
   * @param scaleX The new X scale.
   * @param scaleY The new Y scale.
   * @param scaleZ The new Z scale.
   */
  public void setScale(float scaleX, float scaleY, float scaleZ) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.scaleZ = scaleZ;
    // Exact comparison: a scale of 1.0001 keeps the scale path.
    if (scaleX == 1 && scaleY == 1 && scaleZ == 1)
      transformType &= ~SCALE_BIT;
    else
      transformType |= SCALE_BIT;
    transformationValid = false;
  }

  /**
   * Set the Object3D's scale for the X axis.
   *
   * @param scaleX The new X scale.
   */
  public void setScaleX(float scaleX) {
    setScale(scaleX, scaleY, scaleZ);
  }

  /**
   * Set the Object3D's scale for the Y axis.
   *
   * @param scaleY The new Y scale.
   */
  public void setScaleY(float scaleY) {
    setScale(scaleX, scaleY, scaleZ);
  }

  /**
   * Set the Object3D's scale for the Z axis.
   *
   * @param scaleZ The new Z scale.
   */
  public void setScaleZ(float scaleZ) {
    setScale(scaleX, scaleY, scaleZ);
  }

  /**
   * Sets the Object3D's X coordinate
   * @param x
   */
  @Override
  public void setX(float x) {
    setPosition(x, y, z);
  }

  /**
   * Sets the Object3D's Y coordinate
   * @param y
   */
  @Override
  public void setY(float y) {
    setPosition(x, y, z);
  }

  /**
   * Sets the Object3D's Z coordinate
   * @param z
   */
  public void setZ(float z) {
    setPosition(x, y, z);
  }

  public Point3D tranform(Point3D inputPoint, Point3D outputPoint) {
    if (!transformationValid)
      recomputeTransformation();
    // All three results are computed before outputPoint is written, so outputPoint may be
    // inputPoint, as transform(Point3D) does.
    float newX = t[0 + 0 * 4] * inputPoint.x + t[0 + 1 * 4] * inputPoint.y
            + t[0 + 2 * 4] * inputPoint.z + t[0 + 3 * 4];
    float newY = t[1 + 0 * 4] * inputPoint.x + t[1 + 1 * 4] * inputPoint.y
            + t[1 + 2 * 4] * inputPoint.z + t[1 + 3 * 4];
    float newZ = t[2 + 0 * 4] * inputPoint.x + t[2 + 1 * 4] * inputPoint.y
            + t[2 + 2 * 4] * inputPoint.z + t[2 + 3 * 4];
    outputPoint.x = newX;
    outputPoint.y = newY;
    outputPoint.z = newZ;

    return outputPoint;
  }

  /**
   * Convert a point using this Object3D's transformation matrix. This treats the point as if it were a point in
   * Object model space and transforms it into the parent (world)'s coordinate system, converting (0,0,0) into the
   * Object's position and applying rotation and scaling also.
   *
   * @param p The point to transform.
   */
  public void transform(Point3D p) {
    tranform(p, p);
  }

  /**
   * Translate the Object3D around its own coordinate axes (e.g. the X axis is the Object3D's rotated X axis). This
   * translates around the Object3D's model space origin, which factors in rotation about the Object3D's anchor point.
   * For example, if you set an Object3D's anchor point to be its center and rotate it 90&deg; around the Y axis, then
   * translating +X by 1 is equivalent to translating it -Z by one in World coordinates.
   *
   * @param dx the amount to translate along the X axis, or 0 to avoid translating along X.
   * @param dy the amount to translate along the Y axis, or 0 to avoid translating along Y.
   * @param dz the amount to translate along the Z axis, or 0 to avoid translating along Z.
   */
  public void translateObject(float dx, float dy, float dz) {
    if (!transformationValid)
      recomputeTransformation();
    // Steps along the columns of t, which include scale. With scale 2 and no rotation, dx = 1
    // raises x by 2.
    float newX = x + dx * t[0 + 0 * 4] + dy * t[0 + 1 * 4] + dz * t[0 + 2
            * 4];
    float newY = y + dx * t[1 + 0 * 4] + dy * t[1 + 1 * 4] + dz * t[1 + 2
            * 4];
    float newZ = z + dx * t[2 + 0 * 4] + dy * t[2 + 1 * 4] + dz * t[2 + 2
            * 4];

    x = newX;
    y = newY;
    z = newZ;

    transformationValid = false;
  }

  /**
   * Change the Object3D's position, as if translating along the parent's coordinate axes. This is the same as setting
   * the Object3D's position, except that it is relative to the current position.
   *
   * @param dx The amount to translate along the parent's X axis, or 0 to avoid translating along this axis.
   * @param dy The amount to translate along the parent's Y axis, or 0 to avoid translating along this axis.
   * @param dz The amount to translate along the parent's Z axis, or 0 to avoid translating along this axis.
   */
  public void translateWorld(float dx, float dy, float dz) {
    // Only marks the transform stale; t is rebuilt on the next read.
    x += dx;
    y += dy;
    z += dz;
    transformationValid = false;
  }
}
