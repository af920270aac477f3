/*
 * Draws a sub-rectangle of a texture as a bordered image whose fixed border strips keep their
 * pixel size while the middle is stretched or tiled to fill the view. The setters store the image
 * rectangle, the border insets, the fill mode and the view size. Each setter clamps the desired
 * size to at least the sum of the borders and marks the geometry dirty. doRender rebuilds the
 * geometry lazily through resetCoordinates, which uses computeVertexRow for vertex rows and
 * computeIndexRow/makeRectIndices for triangle indices. The results go into direct native-order
 * buffers that are reused when they are large enough.
 */
package com.welronix.ui.node;

import com.welronix.system.Image;
import com.welronix.ui.TextureImage;
import com.welronix.ui.View;
import com.welronix.util.Insets;
import com.welronix.util.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ExpandingImageView extends View {
	/**
	 * Floats per interleaved vertex: x, y, then the s and t texture coordinates.
	 */
	private static final int VERTEX_SIZE = 4;
	/**
	 * Byte stride between consecutive vertices, shared by the position and texcoord pointers.
	 */
	private static final int VERTEX_SIZE_IN_BYTES = VERTEX_SIZE * 4;

	/**
	 * FILL_STRETCH and FILL_STRETCH_EDGES take the stretch branch of resetCoordinates; the other
	 * two values tile the middle instead.
	 */
	public static final int FILL_STRETCH = 0;
	public static final int FILL_REPEAT = 1;
	public static final int FILL_STRETCH_EDGES = 2;
	public static final int FILL_REPEAT_EDGES = 3;

	/**
	 * Pixel rectangle of the image inside the texture; all texture coordinates are derived from
	 * it.
	 */
	private Rect.Int subTextureRect = new Rect.Int();

	/**
	 * Normalised u at the sub-rectangle's left edge (X0), after the left border (X1), before the
	 * right border (X2) and at its right edge (X3); the Y fields do the same vertically.
	 */
	private float texCoordX0;
	private float texCoordX1;
	private float texCoordX2;
	private float texCoordX3;
	private float texCoordY0;
	private float texCoordY1;
	private float texCoordY2;
	private float texCoordY3;
	/**
	 * View size in pixels, clamped to at least leftBorder+rightBorder and topBorder+bottomBorder;
	 * vertex positions are built from these.
	 */
	private int desiredWidth;
	private int desiredHeight;
	/**
	 * Holds the index count passed to glDrawElements, set from indexCount in resetCoordinates.
	 */
	private int vertexCount;

	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;

	private float[] vertices;
	private short[] indices;

	/**
	 * One of the FILL_ constants; any value other than the two stretch modes takes the tiling
	 * branch.
	 */
	private int fillMode;

	/**
	 * Border insets in pixels that stay unscaled; a zero border drops that column or row of
	 * vertices.
	 */
	private int leftBorder;
	private int rightBorder;
	private int topBorder;
	private int bottomBorder;
	
	/**
	 * Set by every setter that changes the geometry and cleared at the end of resetCoordinates.
	 */
	private boolean coordinatesNeedReset = true;

	public ExpandingImageView(){
		setInteractionEnabled(false);
	}

	/**
	 * Draws nothing until a texture is set, and rebuilds the geometry first whenever it is dirty.
	 */
	@Override
	protected void doRender(GL10 gl) {
		if (texture != null) {
			if (coordinatesNeedReset) {
				resetCoordinates();
			}
			// The texcoord pointer is set while the buffer position is 2, then the position is
			// reset to 0 for the vertex pointer, so the order of the two calls matters; position 0
			// is also what the next put in resetCoordinates starts from.
			if (uid != lastUID) {
				gl.glTexCoordPointer(VERTEX_SIZE / 2, GL10.GL_FLOAT, VERTEX_SIZE_IN_BYTES,
						vertexBuffer.position(VERTEX_SIZE / 2));
				gl.glVertexPointer(VERTEX_SIZE / 2, GL10.GL_FLOAT, VERTEX_SIZE_IN_BYTES, vertexBuffer.position(0));
			}
			gl.glDrawElements(GL10.GL_TRIANGLES, vertexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		}
	}

	/**
	 * Writes the indices for one row of quads, choosing each quad's start vertex and the vertex
	 * distance to the row below.
	 */
	private void computeIndexRow(int vertexIndex, int y, int indexRowWidth, int middleRowIndex, int edgeVerticesPerRow, boolean usingEdgeVertsForRow, boolean usingEdgeVertsForRowBelow, boolean usingEdgeVertsForRowAbove) {
		int strideLength;
		// Counts the border columns (0 to 2), which are also the quads that an edge-only row
		// keeps.
		int verticesPerRow = (leftBorder != 0 ? 1:0) + (rightBorder != 0 ? 1:0);
		// Skips earlier full rows and earlier edge-only rows. For example, with both borders and
		// edgeColWidth 4, a full row has 3 quads, so y=2 after one edge-only row starts at quad
		// 3*1+2 = 5, which is index 30.
		int indexIndex = ((indexRowWidth - verticesPerRow) / 2 + verticesPerRow) * (y - middleRowIndex) + middleRowIndex * verticesPerRow;
		indexIndex *= 6;
		
		// Distance from a vertex to the vertex directly below it, used by makeRectIndices for the
		// second row of the quad.
		if (usingEdgeVertsForRow && usingEdgeVertsForRowBelow) strideLength = edgeVerticesPerRow;
		else strideLength = indexRowWidth;
		if (leftBorder != 0) {
			makeRectIndices(strideLength, vertexIndex, indexIndex);							
			indexIndex += 6;
			++vertexIndex;
		}
		// In full rows the tiled middle vertices come in coincident pairs (tile end, next tile
		// start), so one quad is made per two vertices.
		if (!usingEdgeVertsForRow) {
			for (int x = 0; x < indexRowWidth - 1 - verticesPerRow; x += 2) {
				makeRectIndices(strideLength, vertexIndex, indexIndex);
				vertexIndex += 2;
				indexIndex += 6;
			}
			// If the middle gap count is odd, the last step overshoots by one. For example, with 6
			// columns and 2 borders, the loop runs twice and stops at vertex 5, then steps back to
			// 4, where the right border starts.
			if ((indexRowWidth - 1 - verticesPerRow) % 2 == 1) --vertexIndex;

		} else {
			// Edge-only rows skip the middle: either to the right-border vertex of a compact row,
			// or past the middle vertices of a full row.
			if (usingEdgeVertsForRowBelow)
				vertexIndex += leftBorder != 0 ? 1:0;							
			else
				vertexIndex = vertexIndex + (indexRowWidth - 1 - verticesPerRow);
			if (usingEdgeVertsForRowAbove)
				strideLength = edgeVerticesPerRow;
			else
				strideLength = indexRowWidth;
		}
		if (rightBorder != 0)
			makeRectIndices(strideLength, vertexIndex, indexIndex);							
	}

	/**
	 * Writes one row of vertices. The third argument is the row number, the fifth is the count of
	 * edge-only rows already written, and the sixth is the vertex count of an edge-only row.
	 */
	private void computeVertexRow(float y, float texCoordY, int vertexIndex, int fullVertexRowWidth, int edgeVerticesPerRow, int verticesPerRow, int numMiddleRepetitions, int leftRightBorder, boolean usingEdgeVertsForRow) {
		// Turns the row number into a float offset: earlier full rows times fullVertexRowWidth,
		// plus earlier edge-only rows times their vertex count, times VERTEX_SIZE.
		vertexIndex = ((vertexIndex - edgeVerticesPerRow) * fullVertexRowWidth + edgeVerticesPerRow * verticesPerRow) * VERTEX_SIZE;
		if (leftBorder != 0 || !usingEdgeVertsForRow) {
			vertices[vertexIndex++] = 0;
			vertices[vertexIndex++] = y;
			vertices[vertexIndex++] = texCoordX0;
			vertices[vertexIndex++] = texCoordY;
		}
		if (leftBorder != 0) {
			vertices[vertexIndex++] = leftBorder;
			vertices[vertexIndex++] = y;
			vertices[vertexIndex++] = texCoordX1;
			vertices[vertexIndex++] = texCoordY;
		}
		if (!usingEdgeVertsForRow) {
			// Each interior seam gets two vertices at one x: one ending the previous tile with X2
			// and one starting the next with X1. For example, tile 10 and left border 10 give
			// seams at x=20 and x=30.
			for (int i = 0; i < numMiddleRepetitions; ++i) {
				vertices[vertexIndex++] = leftBorder + ((i + 1) * leftRightBorder);
				vertices[vertexIndex++] = y;
				vertices[vertexIndex++] = texCoordX2;
				vertices[vertexIndex++] = texCoordY;
				vertices[vertexIndex++] = leftBorder + ((i + 1) * leftRightBorder);
				vertices[vertexIndex++] = y;
				vertices[vertexIndex++] = texCoordX1;
				vertices[vertexIndex++] = texCoordY;
			}
			// A partial last tile ends at desiredWidth-rightBorder. For a 25-pixel middle and a
			// 10-pixel tile, u is taken 5 pixels into the tile; the stretch branch passes a tile
			// width of 1, so there is never a remainder.
			if ((desiredWidth - leftBorder - rightBorder) % leftRightBorder != 0) {
				vertices[vertexIndex++] = desiredWidth - rightBorder;
				vertices[vertexIndex++] = y;
				vertices[vertexIndex++] = (float)(subTextureRect.x + leftBorder + ((desiredWidth - leftBorder - rightBorder) % leftRightBorder)) / texture.getWidth();
				vertices[vertexIndex++] = texCoordY;
			}
		}
		if (rightBorder != 0) {
			vertices[vertexIndex++] = desiredWidth - rightBorder;
			vertices[vertexIndex++] = y;
			vertices[vertexIndex++] = texCoordX2;
			vertices[vertexIndex++] = texCoordY;
		}
		if (rightBorder != 0 || !usingEdgeVertsForRow) {
			vertices[vertexIndex++] = desiredWidth;
			vertices[vertexIndex++] = y;
			vertices[vertexIndex++] = texCoordX3;
			vertices[vertexIndex++] = texCoordY;
		}
	}

	/**
	 * Emits two triangles for the quad whose top-left vertex is vertexIndex, (v, v+stride, v+1)
	 * and (v+1, v+stride, v+stride+1), with the same winding.
	 */
	private void makeRectIndices(int indexRowWidth, int vertexIndex, int indexIndex) {
		indices[indexIndex] = (short)vertexIndex;
		indices[indexIndex + 1] = (short)(vertexIndex + indexRowWidth);
		indices[indexIndex + 2] = (short)(vertexIndex + 1);
		indices[indexIndex + 3] = indices[indexIndex + 2];
		indices[indexIndex + 4] = indices[indexIndex + 1];
		indices[indexIndex + 5] = (short)(vertexIndex + indexRowWidth + 1);					
	}

	/**
	 * Needs a non-null texture, which doRender checks before calling.
	 */
	private void resetCoordinates() {
		float textureWidth = texture.getWidth();
		float textureHeight = texture.getHeight();

		texCoordX0 = subTextureRect.x / textureWidth;
		texCoordX1 = (subTextureRect.x + leftBorder) / textureWidth;
		texCoordX2 = (subTextureRect.x + subTextureRect.w - rightBorder) / textureWidth;
		texCoordX3 = (subTextureRect.x + subTextureRect.w) / textureWidth;

		texCoordY0 = subTextureRect.y / textureHeight;
		texCoordY1 = (subTextureRect.y + topBorder) / textureHeight;
		texCoordY2 = (subTextureRect.y + subTextureRect.h - bottomBorder) / textureHeight;
		texCoordY3 = (subTextureRect.y + subTextureRect.h) / textureHeight;
		
		// Stretch mode uses at most four vertex columns and rows, at 0, the inner border lines and
		// the full size, so the middle quad scales with the view.
		if (fillMode == FILL_STRETCH || fillMode == FILL_STRETCH_EDGES) {
			// Counts vertex rows: 2 plus one for each non-zero vertical border; edgeColWidth
			// counts columns the same way.
			int edgeRowWidth = topBorder != 0 ? 3:2;
			edgeRowWidth += bottomBorder != 0 ? 1 : 0;
			int edgeColWidth = (leftBorder != 0 ? 3:2) + (rightBorder != 0 ? 1 : 0);
			
			int edgeVerticesPerRow = (leftBorder != 0 ? 2:0) + (rightBorder != 0 ? 2:0);
			
			int vertexCount = edgeRowWidth * edgeColWidth;
			
			// The arrays only grow, so geometry rebuilds after shrinking reuse the larger array.
			if (vertices == null || vertexCount * VERTEX_SIZE > vertices.length) {
				vertices = new float[vertexCount * VERTEX_SIZE];
			}
			
			boolean usingEdgeVertices = fillMode == FILL_STRETCH_EDGES;

			// Passes a tile width of 1 and no repetitions, so every row is a plain full row with
			// no seam pairs.
			computeVertexRow(0, texCoordY0, 0, edgeColWidth, 0, edgeVerticesPerRow, 0, 1, false);
			int vertexRow = 1;
			if (topBorder != 0) {
				computeVertexRow(topBorder, texCoordY1, vertexRow++, edgeColWidth, 0, edgeVerticesPerRow, 0, 1, false);
			}
			if (bottomBorder != 0) {
				computeVertexRow(desiredHeight - bottomBorder, texCoordY2, vertexRow++, edgeColWidth, 0, edgeVerticesPerRow, 0, 1, false);
			}
			computeVertexRow(desiredHeight, texCoordY3, vertexRow, edgeColWidth, 0, edgeVerticesPerRow, 0, 1, false);

			// A direct buffer in native byte order is reallocated only when too small; put writes
			// from position 0 and rewind resets it for drawing.
			if (this.vertexBuffer == null || this.vertexBuffer.capacity() < vertexCount * VERTEX_SIZE) {
				ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount * VERTEX_SIZE * Float.SIZE / 8);
				byteBuffer.order(ByteOrder.nativeOrder());
				this.vertexBuffer = byteBuffer.asFloatBuffer();
			}
			this.vertexBuffer.put(vertices, 0, vertexCount * VERTEX_SIZE);
			this.vertexBuffer.rewind();

			// The centre quad is left out when only the edges are drawn
			int quadCount = (edgeRowWidth - 1) * (edgeColWidth - 1);
			int indexCount = (usingEdgeVertices ? quadCount - 1 : quadCount) * 6;
			if (indices == null || indexCount > indices.length) {
				indices = new short[indexCount];
			}

			// Quad row holding the centre: 1 with a top border, else 0; with FILL_STRETCH_EDGES
			// only its border quads are indexed.
			int middleRow = 1 - (topBorder == 0 ? 1:0);
			for (int i = 0, vi = 0; i < edgeRowWidth - 1; i++) {
				boolean useEdges = i == middleRow && usingEdgeVertices;
				computeIndexRow(vi, i, edgeColWidth, i > middleRow && usingEdgeVertices ? 1 : 0, edgeVerticesPerRow, useEdges, false, false);
				vi += useEdges ? edgeVerticesPerRow : edgeColWidth;
			}			
			if (this.indexBuffer == null || this.indexBuffer.capacity() < indexCount) {
				ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indexCount * Short.SIZE / 8);
				byteBuffer.order(ByteOrder.nativeOrder());
				this.indexBuffer = byteBuffer.asShortBuffer();
			}
			indexBuffer.put(indices, 0, indexCount);
			indexBuffer.rewind();
			this.vertexCount = indexCount;
		} else {
			// Both flags are true only for FILL_REPEAT_EDGES; with FILL_REPEAT every row is a full
			// row.
			boolean fillHoriz = fillMode == FILL_REPEAT_EDGES;
			boolean fillVert = fillMode == FILL_REPEAT_EDGES;

			int middleRectHeight = subTextureRect.h - topBorder - bottomBorder;
			// Number of interior horizontal seams, ceil(middle/tile)-1, clamped at 0. For example,
			// a 25-pixel middle with a 10-pixel tile gives 3-1 = 2 seams.
			int middleRowsToShow = (desiredHeight - topBorder - bottomBorder + middleRectHeight - 1) / middleRectHeight;
			if (desiredHeight - topBorder - bottomBorder == middleRectHeight) --middleRowsToShow;
			--middleRowsToShow;
			middleRowsToShow = Math.max(middleRowsToShow, 0);

			// Each seam adds a coincident pair of rows, and a remainder adds one more row at the
			// partial tile's end.
			int edgeRowWidth = 2 + (topBorder == 0 ? 0:1) + (bottomBorder == 0 ? 0:1) + middleRowsToShow * 2;	
			if ((desiredHeight - topBorder - bottomBorder) % middleRectHeight != 0) {
				++edgeRowWidth;
			}

			int middleRectWidth = subTextureRect.w - leftBorder - rightBorder;
			// Same seam count across. With a 30-pixel sub-rectangle, 10-pixel borders and width
			// 45, it gives 2 seams and 9 columns: 0, 10, 20, 20, 30, 30, 35, 35, 45.
			int middleColsToShow = (desiredWidth - leftBorder - rightBorder + middleRectWidth - 1) / middleRectWidth;
			if (desiredWidth - leftBorder - rightBorder == middleRectWidth) --middleColsToShow;
			--middleColsToShow;
			middleColsToShow = Math.max(middleColsToShow, 0);

			int edgeColWidth = 2 + (leftBorder == 0 ? 0:1) + (rightBorder == 0 ? 0:1) + middleColsToShow * 2;
			if ((desiredWidth - leftBorder - rightBorder) % middleRectWidth != 0) {
				++edgeColWidth;
			}

			int edgeVerticesPerRow = (leftBorder == 0 ? 0:2) + (rightBorder == 0 ? 0:2);

			// Rows between the top and bottom borders that only hold the edge vertices
			int edgeOnlyRows = fillVert ? edgeRowWidth - (topBorder != 0 ? 2 : 0) - (bottomBorder != 0 ? 2 : 0) : 0;

			// Full rows hold edgeColWidth vertices and edge-only rows hold only the border
			// vertices.
			int vertexCount = (edgeRowWidth - edgeOnlyRows) * edgeColWidth + edgeOnlyRows * edgeVerticesPerRow;
			if (vertices == null || vertexCount * VERTEX_SIZE > vertices.length) {
				vertices = new float[vertexCount * VERTEX_SIZE];
			}

			// edgeRow counts edge-only rows written so far, so that each computeVertexRow call
			// lands at the right offset.
			int edgeRow = 0;
			int y = 0;
			computeVertexRow(0, texCoordY0, y, edgeColWidth, edgeRow, edgeVerticesPerRow, middleColsToShow, middleRectWidth, fillHoriz && topBorder == 0);
			if (fillMode == FILL_REPEAT_EDGES && topBorder == 0) {
				++edgeRow;
			}
			++y;
			if (topBorder != 0) {
				computeVertexRow(topBorder, texCoordY1, y, edgeColWidth, edgeRow, edgeVerticesPerRow, middleColsToShow, middleRectWidth, false);
				++y;
			}
			// Each seam writes a row ending the previous tile (Y2) and a row starting the next
			// (Y1) at the same y.
			for (int i = 0; i < middleRowsToShow; i++) {					
				computeVertexRow(topBorder + (i + 1) * middleRectHeight, texCoordY2, y + i * 2, edgeColWidth, edgeRow, edgeVerticesPerRow, middleColsToShow, middleRectWidth, fillHoriz);								
				if (fillHoriz) ++edgeRow;
				computeVertexRow(topBorder + (i + 1) * middleRectHeight, texCoordY1, y + i * 2 + 1, edgeColWidth, edgeRow, edgeVerticesPerRow, middleColsToShow, middleRectWidth, fillHoriz);
				if (fillHoriz) ++edgeRow;
			}
			y += middleRowsToShow * 2;
			if ((desiredHeight - topBorder - bottomBorder) % middleRectHeight != 0) {
				// The partial tile's end row takes v a remainder's height into the tile.
				computeVertexRow(desiredHeight - bottomBorder, ((desiredHeight - topBorder - bottomBorder) % middleRectHeight + subTextureRect.y + topBorder) / textureHeight, y, edgeColWidth, edgeRow, edgeVerticesPerRow, middleColsToShow, middleRectWidth, fillHoriz);
				++y;
				if (fillHoriz) ++edgeRow;
			}
			if (bottomBorder != 0) {
				computeVertexRow(desiredHeight - bottomBorder, texCoordY2, y, edgeColWidth, edgeRow, edgeVerticesPerRow, middleColsToShow, middleRectWidth, false);						
				++y;
			}
			computeVertexRow(desiredHeight, texCoordY3, y, edgeColWidth, edgeRow, edgeVerticesPerRow, middleColsToShow, middleRectWidth, fillMode == FILL_REPEAT_EDGES && bottomBorder == 0);

			if (this.vertexBuffer == null || this.vertexBuffer.capacity() < vertexCount * VERTEX_SIZE) {
				ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount * VERTEX_SIZE * Float.SIZE / 8);
				byteBuffer.order(ByteOrder.nativeOrder());
				this.vertexBuffer = byteBuffer.asFloatBuffer();
			}
			vertexBuffer.put(vertices, 0, vertexCount * VERTEX_SIZE);
			vertexBuffer.rewind();

			// Tile rows including a partial one; numIndexRows is one more than the seams when the
			// tiles divide evenly, otherwise equal to the seams, and the partial tile is indexed
			// after the loop.
			int middleRowsCount = middleRowsToShow + ((desiredHeight - topBorder - bottomBorder) % middleRectHeight == 0 ? 0:1);
			int middleRowsShown = middleRowsToShow + (middleRowsToShow == middleRowsCount ? 1:0);
			int numIndexRows = middleRowsShown;

			// Quads in a full row: the borders, one tile, plus one per seam. Width 45 in the
			// example above gives 5 quads: left border, three tiles and right border.
			int indexRowWidth = (leftBorder == 0 ? 0:1) + (rightBorder == 0 ? 0:1) + 1 + middleColsToShow;
			int vertsPerIndexRow = (leftBorder == 0 ? 0:1) + (rightBorder == 0 ? 0:1);

			int topBottomAdjustment = fillVert && topBorder != 0 && bottomBorder != 0 ? 1 : 0;
			// Six indices per quad: full rows outside the tiled middle, plus the border-only quads
			// of each middle row when tiling with edges.
			int indexCount =
				(indexRowWidth) * (edgeRowWidth - (fillVert ? edgeOnlyRows : middleRowsCount) - 1 - topBottomAdjustment) //Outside edges
				+ (fillHoriz
						? Math.max(numIndexRows, middleRowsCount) * (vertsPerIndexRow) //Middle rows/cols
						: 0);
			indexCount *= 6;

			if (indices == null || indexCount > indices.length) {
				indices = new short[indexCount];
			}

			int stripOffset = 0;
			int vi = 0;
			if (topBorder != 0) {
				computeIndexRow(0, 0, edgeColWidth, 0, edgeVerticesPerRow, false, false, numIndexRows > 0);
				++stripOffset;
				vi = edgeColWidth;
			}

			int middleRowsUsed = 0;

			for (int i = 0; i < numIndexRows; i++) {
				boolean belowEdge = fillHoriz && (i > 0 || topBorder == 0);
				boolean aboveEdge = i + 1 != numIndexRows || numIndexRows == middleRowsToShow;
				computeIndexRow(vi, stripOffset + i, edgeColWidth, middleRowsUsed, edgeVerticesPerRow, fillHoriz, belowEdge, aboveEdge);
				// vi moves two vertex rows per tile, because each seam holds a coincident pair of
				// rows.
				vi += (belowEdge ? edgeVerticesPerRow : edgeColWidth);
				if (fillHoriz) {
					vi += edgeVerticesPerRow;
					++middleRowsUsed;
				} else {
					vi += edgeColWidth;
				}
			}
			stripOffset += numIndexRows;

			// When the tiles divide evenly the last tile ends on the bottom border's inner row,
			// not on a pair, so vi steps back one row. Otherwise the partial tile's quad row is
			// added here.
			if (numIndexRows != middleRowsToShow) {
				vi -= (fillHoriz ? edgeVerticesPerRow : edgeColWidth);
			} else {
				boolean useEdgeHere = fillHoriz && numIndexRows > 0;
				computeIndexRow(vi, stripOffset, edgeColWidth, middleRowsUsed, edgeVerticesPerRow, fillHoriz, useEdgeHere, true);
				++stripOffset;
				vi += (useEdgeHere ? edgeVerticesPerRow : edgeColWidth);
				if (fillHoriz) {
					vi += edgeVerticesPerRow;
					++middleRowsUsed;
				} else {
					vi += edgeColWidth;
				}
			}

			if (bottomBorder != 0) {
				computeIndexRow(vi, stripOffset, edgeColWidth, middleRowsUsed, edgeVerticesPerRow, false, false, false);
			}

			if (this.indexBuffer == null || this.indexBuffer.capacity() < indexCount * Short.SIZE / 8) {
				ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indexCount * Short.SIZE / 8);
				byteBuffer.order(ByteOrder.nativeOrder());
				indexBuffer = byteBuffer.asShortBuffer();
			}
			indexBuffer.put(indices, 0, indexCount);
			indexBuffer.rewind();
			this.vertexCount = indexCount;
		}

		coordinatesNeedReset = false;
	}

	/**
	 * Returns null: the view keeps no state of its own to save, and restoreFromState ignores its
	 * argument.
	 */
	public Object getState() {
		return null;
	}

	public void restoreFromState(Object state) {
	}

	/**
	 * Marks the geometry dirty only when the mode actually changes.
	 */
	public void setFillMode(int fillMode) {
		if (this.fillMode != fillMode) {
			this.fillMode = fillMode;
			coordinatesNeedReset = true;
		}
	}

	/**
	 * setHeight, setWidth, setSize and setRect(Rect) all route through setRect(float...), so
	 * clamping and the dirty flag live in one place.
	 */
	@Override
	public void setHeight(int height) {
		setRect(getXf(), getYf(), getWidth(), height);
	}

	/**
	 * Throws ClassCastException for any Image that is not a TextureImage; takes the texture and
	 * the image's pixel rectangle within it.
	 */
	public void setImage(Image image) {
		TextureImage textureImage = (TextureImage) image;
		this.texture = textureImage.getTexture();
		setImageRect(textureImage.getX(), textureImage.getY(), textureImage.getWidth(), textureImage.getHeight());
	}
	
	public void setImageRect(int x, int y, int w, int h) {
		if (subTextureRect.x != x || subTextureRect.y != y || subTextureRect.w != w || subTextureRect.h != h) {
			subTextureRect.set(x, y, w, h);
			// Re-reads the view size, because the clamp against the borders may need to apply
			// again.
			desiredWidth = getWidth();
			desiredHeight = getHeight();
			if (desiredWidth < leftBorder + rightBorder) {
				desiredWidth = leftBorder + rightBorder;
			}
			if (desiredHeight < topBorder + bottomBorder) {
				desiredHeight = topBorder + bottomBorder;
			}
			coordinatesNeedReset = true;
		}
	}
	
	public void setImageRect(Rect rect) {
		if (!subTextureRect.equals(rect)) {
			subTextureRect.set(rect);
			desiredWidth = getWidth();
			desiredHeight = getHeight();
			if (desiredWidth < leftBorder + rightBorder) {
				desiredWidth = leftBorder + rightBorder;
			}
			if (desiredHeight < topBorder + bottomBorder) {
				desiredHeight = topBorder + bottomBorder;
			}
			coordinatesNeedReset = true;
		}
	}

	@Override
	public void setRect(float x, float y, float width, float height) {
		super.setRect(x, y, width, height);
		if (desiredWidth != (int)width || desiredHeight != (int)height) {
			desiredWidth = (int)width;
			desiredHeight = (int)height;
			// subTextureRect is null only if this runs from View's constructor, before this
			// class's field initialisers have run.
			if (subTextureRect != null) {
				if (desiredWidth < leftBorder + rightBorder) {
					desiredWidth = leftBorder + rightBorder;
				}
				if (desiredHeight < topBorder + bottomBorder) {
					desiredHeight = topBorder + bottomBorder;
				}
			}
			coordinatesNeedReset = true;
		}
	}

	@Override
	public void setRect(int x, int y, int width, int height) {
		super.setRect(x, y, width, height);
		if (desiredWidth != width || desiredHeight != height) {
			desiredWidth = width;
			desiredHeight = height;
			if (subTextureRect != null) {
				if (desiredWidth < leftBorder + rightBorder) {
					desiredWidth = leftBorder + rightBorder;
				}
				if (desiredHeight < topBorder + bottomBorder) {
					desiredHeight = topBorder + bottomBorder;
				}
			}
			coordinatesNeedReset = true;
		}		
	}

	@Override
	public void setRect(Rect rect) {
		setRect(rect.getXf(), rect.getYf(), rect.getWidthf(), rect.getHeightf());
	}

	@Override
	public void setSize(float width, float height) {
		setRect(getXf(), getYf(), width, height);
	}

	/**
	 * A null insets argument clears all four borders.
	 */
	public void setStaticEdgeInsets(Insets insets) {
		int left = 0, right = 0, top = 0, bottom = 0;
		if (insets != null) {
			left = insets.getLeft();
			right = insets.getRight();
			top = insets.getTop();
			bottom = insets.getBottom();
		}
		if (left != leftBorder || right != rightBorder || top != topBorder || bottom != bottomBorder) {
			leftBorder = left;
			rightBorder = right;
			topBorder = top;
			bottomBorder = bottom;
			desiredWidth = getWidth();
			desiredHeight = getHeight();
			if (desiredWidth < leftBorder + rightBorder) {
				desiredWidth = leftBorder + rightBorder;
			}
			if (desiredHeight < topBorder + bottomBorder) {
				desiredHeight = topBorder + bottomBorder;
			}
			coordinatesNeedReset = true;
		}
	}
	
	@Override
	public void setWidth(int width) {
		setRect(getXf(), getYf(), width, getHeight());
	}

}
