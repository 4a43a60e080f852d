package software.bernie.geckolib3.renderers.geo;

import java.nio.FloatBuffer;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.geo.render.built.GeoQuad;

/**
 * Determines whether a quad faces the eye, for back-face culling.
 * Only reads the current GL modelview matrix; it changes no GL state.
 */
final class BackFaceCulling {
    /**
     * One buffer shared by all calls. Each eyeMatrix call overwrites it.
     */
    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);

    private BackFaceCulling() {
    }

    /**
     * Builds the eye matrix: the current GL modelview matrix multiplied by the given model matrix.
     */
    static Matrix4f eyeMatrix(Matrix4f modelMatrix) {
        // Resets the position so the GL read fills the buffer from index 0.
        MODELVIEW.clear();
        GlStateManager.func_179111_a(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);

        // GL returns the matrix in column-major order.
        Matrix4f modelView = new Matrix4f();
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                // Row 1, column 2 is read from index 2 × 4 + 1 = 9.
                modelView.setElement(row, column, MODELVIEW.get(column * 4 + row));
            }
        }
        // Then apply the model matrix on top of the modelview.
        modelView.mul(modelMatrix);
        return modelView;
    }

    /**
     * Whether the quad faces the eye, after moving it through the eye matrix, checking from which side the camera sees it.
     */
    static boolean facesEye(GeoQuad quad, Matrix4f eyeMatrix) {
        if (quad.vertices.length < 3) {
            // Fewer than three vertices cannot define a plane, so such a quad is never culled.
            return true;
        }

        // Observe the quad in eye space, where the eye sits at the origin looking down -Z.
        Point3f e0 = new Point3f(quad.vertices[0].position);
        Point3f e1 = new Point3f(quad.vertices[1].position);
        Point3f e2 = new Point3f(quad.vertices[2].position);
        eyeMatrix.transform(e0);
        eyeMatrix.transform(e1);
        eyeMatrix.transform(e2);

        // Take the normal from three points already in eye space: reusing its length instead of a normalized
        // direction, the sign of the dot product is the same.
        Vector3f a = new Vector3f(e1.x - e0.x, e1.y - e0.y, e1.z - e0.z);
        Vector3f b = new Vector3f(e2.x - e0.x, e2.y - e0.y, e2.z - e0.z);
        Vector3f n = new Vector3f();
        // The operand order fixes the winding. Swapping a and b, or reversing the vertex order,
        // inverts the result.
        n.cross(a, b);

        // The dot with the eye-to-quad direction, without normalizing: zero only on edge-on, never a visible face.
        return n.x * e0.x + n.y * e0.y + n.z * e0.z < 0.0f;
    }
}
