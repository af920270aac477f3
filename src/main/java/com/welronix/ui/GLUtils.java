package com.welronix.ui;

import com.welronix.util.Point;

/**
 * GLUtils contains helper methods to do some common reprojection quickly
 *
 */
public class GLUtils
{

	/**
	 * Map object coordinates to window coordinates.
	 * 
	 * @param objX
	 *            , objY, objZ in The object coordinates,
	 * @param model
	 *            The current model matrix as a 16-element array. The upper left 4x4 corner
	 *            of the matrix takes the first four elements of the array in column-major
	 *            order.
	 * @param proj
     *            The current projection matrix as a 16-element array.
     * @param viewport
     *            The view volume as four integers (x, y, width, height).
     * @param winPos
     *            Return the computed window coordinates as three floats.
     * @return true if the point could be projected; false if its projected w coordinate is 0.
	 */
    public static boolean gluProject(float objX, float objY, float objZ,
            float[] model, float[] proj,
            int[] viewport,
            float[] winPos) {

        float modelview[] = new float[4];
        float projected[] = new float[4];

        modelview[0] = model[0] * objX + model[4] * objY + model[8] * objZ + model[12];
        modelview[1] = model[1] * objX + model[5] * objY + model[9] * objZ + model[13];
        modelview[2] = model[2] * objX + model[6] * objY + model[10] * objZ + model[14];
        modelview[3] = model[3] * objX + model[7] * objY + model[11] * objZ + model[15];

        projected[0] = proj[0] * modelview[0] + proj[4] * modelview[1] + proj[8] * modelview[2] + proj[12] * modelview[3];
        projected[1] = proj[1] * modelview[0] + proj[5] * modelview[1] + proj[9] * modelview[2] + proj[13] * modelview[3];
        projected[2] = proj[2] * modelview[0] + proj[6] * modelview[1] + proj[10] * modelview[2] + proj[14] * modelview[3];
        projected[3] = proj[3] * modelview[0] + proj[7] * modelview[1] + proj[11] * modelview[2] + proj[15] * modelview[3];

        // Only an exact zero is rejected. A point with negative w still gets window coordinates.
        if (projected[3] == 0.0)
            return false;

        projected[0] = projected[0] / projected[3];
        projected[1] = projected[1] / projected[3];
        projected[2] = projected[2] / projected[3];
        /* map x, y and z to range 0 - 1 */
        projected[0] = projected[0] * 0.5f + 0.5f;
        projected[1] = projected[1] * 0.5f + 0.5f;
        projected[2] = projected[2] * 0.5f + 0.5f;
        float x;
        float y;
        /* map x,y to viewport */
        x = projected[0];
        y = projected[1];
        // Example: NDC x 0.5 maps to 0.75, and in a viewport at x 0 with width 800 that becomes
        // pixel 600.
        projected[0] = x * viewport[2] + viewport[0];
        projected[1] = y * viewport[3] + viewport[1];

        // winPos is written only here, so it is untouched when false is returned.
        winPos[0] = projected[0];
        winPos[1] = projected[1];
        winPos[2] = projected[2];

        return true;
    }
    /**
	 * Map window coordinates to object coordinates.
	 * 
	 * @param winX
     *            , winY, winZ is the current window coordinates to map to
     *            object coordinates This must have a z value between 0 and 1.
     * @param model
     *            The current model matrix as a 16-element array. The upper left 4x4 corner
     *            of the matrix takes the first four elements of the array in column-major
     *            order.
     * @param proj
     *            The current projection matrix as a 16-element array.
     * @param viewport
     *            The view volume as four integers (x, y, width, height).
     * @param objPos
     *            Return the computed object coordinates as three floats.
     * @return true on success; false if the matrix is singular and cannot be
     *          inverted, or if the unprojected w coordinate is 0.
     */
    public static boolean gluUnProject(float winX, float winY, float winZ,
            float[] model, float[] proj,
            int[] viewport,
            float[] objPos) {

        float in[] = new float[4];
        float out[] = new float[4];
        float finalMatrix[] = new float[16];
        // Projection on the left, model on the right, matching the order used by gluProject.
        multiply4x4_4x4(proj, model, finalMatrix);
        float inverse[] = new float[16];
        if (!invert4x4(finalMatrix, inverse)) {
            return false;
        }
        /* Map x, y and z to range -1 to 1 */
        in[0] = (winX - viewport[0]) * 2.0f / viewport[2] - 1.0f;
        // Inverse of the gluProject mapping: winX 600 in a viewport at x 0 with width 800 gives
        // 0.5. A width or height of 0 gives infinity or NaN rather than an exception, since this
        // is float division.
        in[1] = (winY - viewport[1]) * 2.0f / viewport[3] - 1.0f;
        in[2] = 2.0f * winZ - 1.0f;
        in[3] = 1.0f;

        out[0] = inverse[0] * in[0] + inverse[4] * in[1] + inverse[8] * in[2] + inverse[12] * in[3];
        out[1] = inverse[1] * in[0] + inverse[5] * in[1] + inverse[9] * in[2] + inverse[13] * in[3];
        out[2] = inverse[2] * in[0] + inverse[6] * in[1] + inverse[10] * in[2] + inverse[14] * in[3];
        out[3] = inverse[3] * in[0] + inverse[7] * in[1] + inverse[11] * in[2] + inverse[15] * in[3];

        // A w of 0 has no finite point; objPos is left unchanged in that case.
        if (out[3] == 0.0) {
            return false;
        }
        out[3] = 1.0f / out[3];
        objPos[0] = out[0] * out[3];
        objPos[1] = out[1] * out[3];
        objPos[2] = out[2] * out[3];
        return true;
    }

    /**
     * This is a way to take a 4 x 4 matrix and get its inverse. The matrix needs to be added in
     * column major (each set of 4 indices is a column vector in the matrix).
     * 
     * @param m
     *            The 4 x 4 matrix to calculate the inverse from. Its contents are modified.
     * @param res
     *            A 16 float array that will be populated with the inverse of the matrix
     *            you passed in.
     * @return returns false if the inverse can not be calculated otherwise returns true.
     */
    public static boolean invert4x4(float m[], float res[]) {
        // res starts as the identity. Every row operation on m is repeated on res, so res becomes
        // the inverse as m is reduced to the identity.
        for (int i = 0; i < 16; i++) {
            res[i] = 0;
        }
        res[15] = 1;
        res[10] = 1;
        res[5] = 1;
        res[0] = 1;
        for (int i = 0; i < 4; i++) {
            // With column-major storage, m[i * 4 + j] is row j of column i. This searches column i
            // from the diagonal down for the largest magnitude, so the pivot is as far from zero
            // as possible and rounding error stays small.
            float max = Math.abs(m[i * 4 + i]);
            int bestRow = i;
            for (int j = i + 1; j < 4; j++) {
                float val = Math.abs(m[i * 4 + j]);
                if (val > max) {
                    max = val;
                    bestRow = j;
                }
            }

            // Only an exact zero column is rejected; a nearly singular matrix passes and yields
            // very large entries. On false, m and res are left partly reduced.
            if (m[i * 4 + bestRow] == 0) {
                return false;
            }
            if (bestRow != i) {

                matrix4x4SwapRow(m, bestRow, i);

                matrix4x4SwapRow(res, bestRow, i);
            }
            // After the swap the pivot is non-zero. Scaling makes the diagonal 1, which the
            // elimination below relies on.
            float scale = 1f / m[i * 4 + i];
            matrix4x4ScaleRow(m, i, scale);

            matrix4x4ScaleRow(res, i, scale);

            for (int j = 0; j < i; j++) {
                // Adding s times row i, whose column-i entry is now 1, sets row j's entry in
                // column i to 0. Row i itself is skipped by both loops, since that would zero the
                // pivot.
                float s = -m[i * 4 + j];
                matrix4x4AddMultipleOfRowToRow(m, i, s, j);

                matrix4x4AddMultipleOfRowToRow(res, i, s, j);
            }
            for (int j = i + 1; j < 4; j++) {
                float s = -m[i * 4 + j];
                matrix4x4AddMultipleOfRowToRow(m, i, s, j);

                matrix4x4AddMultipleOfRowToRow(res, i, s, j);
            }
        }

        // m now holds the identity, up to rounding, so the caller's matrix is gone.
        return true;
    }

    /**
     * Rows of a column-major array are stride 4: row r is m[r], m[r + 4], m[r + 8], m[r + 12].
     */
    private static void matrix4x4AddMultipleOfRowToRow(float m[], int fromRow, float s, int toRow) {
        m[toRow] += m[fromRow] * s;
        m[toRow + 4] += m[fromRow + 4] * s;
        m[toRow + 8] += m[fromRow + 8] * s;
        m[toRow + 12] += m[fromRow + 12] * s;
    }

    private static void matrix4x4ScaleRow(float m[], int row, float scale) {
        m[row] *= scale;
        m[row + 4] *= scale;
        m[row + 8] *= scale;
        m[row + 12] *= scale;
    }

    private static void matrix4x4SwapRow(float m[], int row, int swap) {
        float x = m[row];
        float y = m[row + 4];
        float z = m[row + 8];
        float w = m[row + 12];

        m[row] = m[swap];
        m[row + 4] = m[swap + 4];
        m[row + 8] = m[swap + 8];
        m[row + 12] = m[swap + 12];

        m[swap] = x;
        m[swap + 4] = y;
        m[swap + 8] = z;
        m[swap + 12] = w;
    }

    /**
     * Computes res = m * n with all three arrays column-major. res must be a different array from
     * m and n: its entries are written while inputs are still needed (res[0] would overwrite m[0],
     * which is read again for res[4]).
     */
    public static void multiply4x4_4x4(float[] m, float[] n, float[] res) {
        res[0] = m[0] * n[0] + m[4] * n[1] + m[8] * n[2] + m[12] * n[3];
        res[1] = m[1] * n[0] + m[5] * n[1] + m[9] * n[2] + m[13] * n[3];
        res[2] = m[2] * n[0] + m[6] * n[1] + m[10] * n[2] + m[14] * n[3];
        res[3] = m[3] * n[0] + m[7] * n[1] + m[11] * n[2] + m[15] * n[3];

        res[4] = m[0] * n[4] + m[4] * n[5] + m[8] * n[6] + m[12] * n[7];
        res[5] = m[1] * n[4] + m[5] * n[5] + m[9] * n[6] + m[13] * n[7];
        res[6] = m[2] * n[4] + m[6] * n[5] + m[10] * n[6] + m[14] * n[7];
        res[7] = m[3] * n[4] + m[7] * n[5] + m[11] * n[6] + m[15] * n[7];

        res[8] = m[0] * n[8] + m[4] * n[9] + m[8] * n[10] + m[12] * n[11];
        res[9] = m[1] * n[8] + m[5] * n[9] + m[9] * n[10] + m[13] * n[11];
        res[10] = m[2] * n[8] + m[6] * n[9] + m[10] * n[10] + m[14] * n[11];
        res[11] = m[3] * n[8] + m[7] * n[9] + m[11] * n[10] + m[15] * n[11];

        res[12] = m[0] * n[12] + m[4] * n[13] + m[8] * n[14] + m[12] * n[15];
        res[13] = m[1] * n[12] + m[5] * n[13] + m[9] * n[14] + m[13] * n[15];
        res[14] = m[2] * n[12] + m[6] * n[13] + m[10] * n[14] + m[14] * n[15];
        res[15] = m[3] * n[12] + m[7] * n[13] + m[11] * n[14] + m[15] * n[15];
    }

    // this is what the above function does if you pass it a projection matrix on the left and a
    // modelview matrix
    // on the right.
    public static void multiplyProjModelView(float[] m, float[] n, float[] res) {
        // Same product as multiply4x4_4x4, but only correct when m has zeros at 1, 2, 3, 4, 6 and
        // 7, and n has n[3] = n[7] = n[11] = 0 and n[15] = 1. Any other input silently gives a
        // wrong result. res must not share an array with m or n.
        res[0] = m[0] * n[0] + m[8] * n[2];
        res[1] = m[5] * n[1] + m[9] * n[2];
        res[2] = m[10] * n[2];
        res[3] = m[11] * n[2];

        res[4] = m[0] * n[4] + m[8] * n[6];
        res[5] = m[5] * n[5] + m[9] * n[6];
        res[6] = m[10] * n[6];
        res[7] = m[11] * n[6];

        res[8] = m[0] * n[8] + m[8] * n[10];
        res[9] = m[5] * n[9] + m[9] * n[10];
        res[10] = m[10] * n[10];
        res[11] = m[11] * n[10];

        res[12] = m[0] * n[12] + m[8] * n[14] + m[12];
        res[13] = m[5] * n[13] + m[9] * n[14] + m[13];
        res[14] = m[10] * n[14] + m[14];
        res[15] = m[11] * n[14] + m[15];
    }

    // this is what the above function does if you pass it a modelview matrix on the left and
    // another modelview
    // matrix on the right.
    public static void mutltipyModelViewModelView(float[] leftmv, float rightmv[], float[] res) {
        // Only correct when both inputs have bottom row (0, 0, 0, 1), i.e. elements 3, 7 and 11
        // are 0 and element 15 is 1. res[3], res[7], res[11] and res[15] are written as constants,
        // not computed. res must not share an array with either input.
        res[0] = leftmv[0] * rightmv[0] + leftmv[4] * rightmv[1] + leftmv[8] * rightmv[2];
        res[1] = leftmv[1] * rightmv[0] + leftmv[5] * rightmv[1] + leftmv[9] * rightmv[2];
        res[2] = leftmv[2] * rightmv[0] + leftmv[6] * rightmv[1] + leftmv[10] * rightmv[2];
        res[3] = 0.0f;

        res[4] = leftmv[0] * rightmv[4] + leftmv[4] * rightmv[5] + leftmv[8] * rightmv[6];
        res[5] = leftmv[1] * rightmv[4] + leftmv[5] * rightmv[5] + leftmv[9] * rightmv[6];
        res[6] = leftmv[2] * rightmv[4] + leftmv[6] * rightmv[5] + leftmv[10] * rightmv[6];
        res[7] = 0.0f;

        res[8] = leftmv[0] * rightmv[8] + leftmv[4] * rightmv[9] + leftmv[8] * rightmv[10];
        res[9] = leftmv[1] * rightmv[8] + leftmv[5] * rightmv[9] + leftmv[9] * rightmv[10];
        res[10] = leftmv[2] * rightmv[8] + leftmv[6] * rightmv[9] + leftmv[10] * rightmv[10];
        res[11] = 0.0f;

        res[12] = leftmv[0] * rightmv[12] + leftmv[4] * rightmv[13] + leftmv[8] * rightmv[14] + leftmv[12];
        res[13] = leftmv[1] * rightmv[12] + leftmv[5] * rightmv[13] + leftmv[9] * rightmv[14] + leftmv[13];
        res[14] = leftmv[2] * rightmv[12] + leftmv[6] * rightmv[13] + leftmv[10] * rightmv[14] + leftmv[14];
        res[15] = 1.0f;

    }

    /**
     * This class performs the same function as {@link GLUtils#gluUnProject(float, float, float, float[], float[], int[], float[])}.
     * It computes the inverse of the model and projection matrices once instead of on each call,
     * allowing for faster un-projections after the class has been initialized.
     * This class is stateless after it's initialized.
     */
    public static class Unprojector {
        /**
         * Negative infinity is the marker for an unknown coordinate, so it cannot be passed as a
         * real known value.
         */
        public final static float UNKNOWN_VALUE = Float.NEGATIVE_INFINITY;

        /**
         * Inverse of the combined projection and model-view matrix.
         */
        private float[] pminv = new float[16];

        /**
         * The caller's array is kept, not copied, so later changes to it affect every later
         * unproject call.
         */
        private int[] view;

        /**
         * @param model
         *            The model-view matrix as a 16-element column-major array.
         * @param proj
         *            The projection matrix as a 16-element column-major array.
         * @param view
         *            The viewport as four integers (x, y, width, height).
         */
        public Unprojector(float[] model, float[] proj, int[] view) {
            float tmatrix[] = new float[16];
            // Scratch product; invert4x4 destroys it while building pminv.
            multiply4x4_4x4(proj, model, tmatrix);
            if (!invert4x4(tmatrix, pminv)) {
                throw new IllegalArgumentException("(proj * model)^-1 is not defined. (matrix is not invertible)");
            }
            this.view = view;
        }

        /**
         * @param tmatrix
         *            The already combined transformation matrix as a 16-element column-major array.
         * @param view
         *            The viewport as four integers (x, y, width, height).
         */
        public Unprojector(float[] tmatrix, int[] view) {
            float finalMatrix[] = new float[16];
            // invert4x4 overwrites its input, so the caller's matrix is copied first.
            System.arraycopy(tmatrix, 0, finalMatrix, 0, 16);
            if (!invert4x4(finalMatrix, pminv)) {
                throw new IllegalArgumentException("(model*proj)^-1 is not defined. (matrix is not invertible)");
            }
            this.view = view;
        }

        /**
         * same as {@link GLUtils#gluUnProject(float, float, float, float[], float[], int[], float[])}
         * but this one has the multiplication of (projection * model view) premultiplied which saves
         * precious time when you're doing many calls to unproject()
         * 
         * @param winx
         * @param winy
         * @param objx
         *            Exactly one of objx, objy and objz must be known; enter
         *            GLUtils.Unprojector.UNKNOWN_VALUE for the other two. The point on the
         *            window ray with the known coordinate is returned.
         * @param objy
         *            same as for objx parameter
         * @param objz
         *            same as for objx parameter
         * @param objPos
         *            This should be a three float array where the final answer gets placed.
         * @return false if the point could not be computed, otherwise true.
         */
        public boolean unproject(float winx, float winy, float objx, float objy, float objz, float objPos[]) {
            // Unprojecting at depth 0 and depth 1 gives the near and far points of the ray under
            // the window point.
            if (!unproject(winx, winy, 0, objPos))
                return false;

            // Saved before the second call overwrites objPos.
            float x0 = objPos[0];
            float y0 = objPos[1];
            float z0 = objPos[2];

            if (!unproject(winx, winy, 1, objPos))
                return false;

            float dx = objPos[0] - x0;
            float dy = objPos[1] - y0;
            float dz = objPos[2] - z0;

            // Exact comparison with the marker, so any other value, including NaN, counts as
            // known.
            final boolean gotX = objx != UNKNOWN_VALUE;
            final boolean gotY = objy != UNKNOWN_VALUE;
            final boolean gotZ = objz != UNKNOWN_VALUE;

            // Solves along the ray for the known coordinate. For example, x0 = 1, dx = 4, objx = 3
            // gives t = 0.5, so y = y0 + 0.5 * dy. t is not clamped, so the point may lie outside
            // the near-far segment.
            if (gotX && !gotY && !gotZ && dx != 0.0f) {
                float t = (objx - x0) / dx;
                objPos[0] = objx;
                objPos[1] = y0 + t * dy;
                objPos[2] = z0 + t * dz;
            } else if (gotY && !gotX && !gotZ && dy != 0.0f) {
                float t = (objy - y0) / dy;
                objPos[0] = x0 + t * dx;
                objPos[1] = objy;
                objPos[2] = z0 + t * dz;
            } else if (gotZ && !gotX && !gotY && dz != 0.0f) {
                float t = (objz - z0) / dz;
                objPos[0] = x0 + t * dx;
                objPos[1] = y0 + t * dy;
                objPos[2] = objz;
            } else {
                // Reached when not exactly one coordinate is known, or when the ray is parallel to
                // the chosen plane. objPos then still holds the far point.
                return false;
            }
            return true;
        }

        /**
         * same as {@link GLUtils#gluUnProject(float, float, float, float[], float[], int[], float[])}
         * but this one has the multiplication of (projection * model view) premultiplied which saves
         * precious time when you're doing many calls to unproject()
         * 
         * @param winx
         * @param winy
         * @param winz
         * @param objPos
         * @return false if the unprojected w coordinate is 0, otherwise true.
         */
        public boolean unproject(float winx, float winy, float winz, float objPos[])
        {
            float in[] = new float[4];
            float out[] = new float[4];

            /* Map x, y and z to range -1 to 1 */
            in[0] = (winx - view[0]) * 2.0f / view[2] - 1.0f;
            in[1] = (winy - view[1]) * 2.0f / view[3] - 1.0f;
            in[2] = 2.0f * winz - 1.0f;
            in[3] = 1.0f;

            // pminv was inverted once in the constructor, so each call costs only this product.
            out[0] = pminv[0] * in[0] + pminv[4] * in[1] + pminv[8] * in[2] + pminv[12] * in[3];
            out[1] = pminv[1] * in[0] + pminv[5] * in[1] + pminv[9] * in[2] + pminv[13] * in[3];
            out[2] = pminv[2] * in[0] + pminv[6] * in[1] + pminv[10] * in[2] + pminv[14] * in[3];
            out[3] = pminv[3] * in[0] + pminv[7] * in[1] + pminv[11] * in[2] + pminv[15] * in[3];

            if (out[3] == 0f)
                return false;

            // One division and three multiplications instead of three divisions.
            out[3] = 1f / out[3];
            objPos[0] = out[0] * out[3];
            objPos[1] = out[1] * out[3];
            objPos[2] = out[2] * out[3];
            return true;
        }

        /**
         * same as {@link GLUtils#gluUnProject(float, float, float, float[], float[], int[], float[])}
         * but this one has the multiplication of (projection * model view) premultiplied which saves
         * precious time when you're doing many calls to unproject()
         * 
         * @param winxy
         *            a float vector with pixel coordinates ({@link Point#getXf()} & {@link Point#getYf()})
         * @param objx
         *            Exactly one of objx, objy and objz must be known; enter
         *            GLUtils.Unprojector.UNKNOWN_VALUE for the other two. The point on the
         *            window ray with the known coordinate is returned.
         * @param objy
         *            same as for objx parameter
         * @param objz
         *            same as for objx parameter
         * @param objPos
         *            This should be a three float array where the final answer gets placed.
         * @return false if the point could not be computed, otherwise true.
         */
        public boolean unproject(Point winxy, float objx, float objy, float objz, float objPos[]) {
            return unproject(winxy.getXf(), winxy.getYf(), objx, objy, objz, objPos);
        }
    }
}
