// Stand-in for VTM's GLMatrix, whose 4x4 matrix math is native code in vtm-jni (not served):
// the same members in plain Java, on column-major float matrices as OpenGL takes them.
package org.oscim.renderer;

import org.oscim.backend.GLAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class GLMatrix {
    private final float[] m = new float[16];
    private final float[] tmp = new float[16];
    private final FloatBuffer buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public void set(float[] values) {
        checkLength(values);
        System.arraycopy(values, 0, m, 0, 16);
    }

    public void get(float[] values) {
        checkLength(values);
        System.arraycopy(m, 0, values, 0, 16);
    }

    public void copy(GLMatrix other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /** Projects the point vec[0..2] (w = 1) in place, divided by the resulting w. */
    public void prj(float[] vec) {
        if (vec == null || vec.length < 3)
            throw new IllegalArgumentException("Bad Array!");
        project(vec, 0, 3, vec[2], vec, 0);
    }

    /** Projects {@code length} x,y points (z = 0) in place, starting at point {@code offset}. */
    public void prj2D(float[] data, int offset, int length) {
        prj2D(data, offset, data, offset, length);
    }

    /** Projects {@code length} x,y points (z = 0) of src, from point srcOffset, into dst from point dstOffset. */
    public void prj2D(float[] src, int srcOffset, float[] dst, int dstOffset, int length) {
        if (src == null || srcOffset < 0 || (srcOffset + length) * 2 > src.length)
            throw new IllegalArgumentException("Bad Array!");
        for (int i = 0; i < length; i++)
            project(src, (srcOffset + i) * 2, 2, 0, dst, (dstOffset + i) * 2);
    }

    private void project(float[] src, int s, int dims, float z, float[] dst, int d) {
        float x = src[s], y = src[s + 1];
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        float px = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
        float py = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
        float pz = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
        dst[d] = px;
        dst[d + 1] = py;
        if (dims == 3)
            dst[d + 2] = pz;
    }

    /** this = this * rhs */
    public void multiplyRhs(GLMatrix rhs) {
        multiply(m, rhs.m);
    }

    /** this = lhs * this */
    public void multiplyLhs(GLMatrix lhs) {
        multiply(lhs.m, m);
    }

    /** this = lhs * rhs */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        multiply(lhs.m, rhs.m);
    }

    private void multiply(float[] lhs, float[] rhs) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += lhs[k * 4 + row] * rhs[col * 4 + k];
                tmp[col * 4 + row] = sum;
            }
        }
        System.arraycopy(tmp, 0, m, 0, 16);
    }

    /** Sets a rotation of {@code angle} degrees around the axis x, y, z. */
    public void setRotation(float angle, float x, float y, float z) {
        setIdentity();
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0)
            return;
        x /= len;
        y /= len;
        z /= len;
        double rad = Math.toRadians(angle);
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float nc = 1 - c;
        m[0] = x * x * nc + c;
        m[1] = y * x * nc + z * s;
        m[2] = z * x * nc - y * s;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = z * y * nc + x * s;
        m[8] = x * z * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
    }

    public void setTranslation(float x, float y, float z) {
        setIdentity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public void setScale(float x, float y, float z) {
        setIdentity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    /** Sets a translation by tx, ty with x and y scaled by {@code scale}. */
    public void setTransScale(float tx, float ty, float scale) {
        setIdentity();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
    }

    public void setAsUniform(int location) {
        buffer.clear();
        buffer.put(m).flip();
        GLAdapter.gl.uniformMatrix4fv(location, 1, false, buffer);
    }

    public void setValue(int pos, float value) {
        m[pos] = value;
    }

    /** Shifts projected depth by {@code delta} small steps, as glPolygonOffset would. */
    public void addDepthOffset(int delta) {
        m[10] *= 1 + delta / 2048f;
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = i % 5 == 0 ? 1 : 0;
    }

    private static void checkLength(float[] values) {
        if (values == null || values.length != 16)
            throw new IllegalArgumentException("Bad Array!");
    }

    public static void frustumM(float[] m, int offset, float left, float right, float bottom, float top,
                                float near, float far) {
        if (left == right || top == bottom || near == far || near <= 0 || far <= 0)
            throw new IllegalArgumentException("bad frustum");
        float w = 1 / (right - left), h = 1 / (top - bottom), d = 1 / (near - far);
        Arrays.fill(m, offset, offset + 16, 0);
        m[offset] = 2 * near * w;
        m[offset + 5] = 2 * near * h;
        m[offset + 8] = (right + left) * w;
        m[offset + 9] = (top + bottom) * h;
        m[offset + 10] = (far + near) * d;
        m[offset + 11] = -1;
        m[offset + 14] = 2 * far * near * d;
    }

    public static void orthoM(float[] m, int offset, float left, float right, float bottom, float top,
                              float near, float far) {
        if (left == right || top == bottom || near == far)
            throw new IllegalArgumentException("bad ortho");
        float w = 1 / (right - left), h = 1 / (top - bottom), d = 1 / (far - near);
        Arrays.fill(m, offset, offset + 16, 0);
        m[offset] = 2 * w;
        m[offset + 5] = 2 * h;
        m[offset + 10] = -2 * d;
        m[offset + 12] = -(right + left) * w;
        m[offset + 13] = -(top + bottom) * h;
        m[offset + 14] = -(far + near) * d;
        m[offset + 15] = 1;
    }

    /** Inverts src into inv by cofactors; returns false, leaving inv untouched, if src is singular. */
    public static boolean invertM(float[] inv, int invOffset, float[] src, int srcOffset) {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++)
            a[i] = src[srcOffset + i];
        double[] c = new double[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                c[col * 4 + row] = ((row + col) % 2 == 0 ? 1 : -1) * minor(a, row, col);
        double det = 0;
        for (int col = 0; col < 4; col++)
            det += a[col * 4] * c[col * 4];
        if (det == 0)
            return false;
        // the inverse is the transposed cofactor matrix over the determinant
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                inv[invOffset + col * 4 + row] = (float) (c[row * 4 + col] / det);
        return true;
    }

    /** Determinant of the 3x3 matrix left when row and col are removed from the column-major a. */
    private static double minor(double[] a, int row, int col) {
        double[] r = new double[9];
        int n = 0;
        for (int cc = 0; cc < 4; cc++)
            for (int rr = 0; rr < 4; rr++)
                if (cc != col && rr != row)
                    r[n++] = a[cc * 4 + rr];
        return r[0] * (r[4] * r[8] - r[7] * r[5])
                - r[3] * (r[1] * r[8] - r[7] * r[2])
                + r[6] * (r[1] * r[5] - r[4] * r[2]);
    }
}
