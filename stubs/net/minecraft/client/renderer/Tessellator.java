// Stand-in for the host's Tessellator: collects quads and draws them through GL11 immediate mode.
package net.minecraft.client.renderer;

import java.util.Arrays;

import org.lwjgl.opengl.GL11;

public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();
    // Per vertex: position, texcoord, colour, normal.
    private static final int FLOATS_PER_VERTEX = 12;

    private float[] vertices = new float[256 * FLOATS_PER_VERTEX];
    private int size;

    public static Tessellator getInstance() {
        return INSTANCE;
    }

    /** Starts a batch of quads, four vertices each. */
    public void begin() {
        size = 0;
    }

    public void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a,
            float nx, float ny, float nz) {
        if (size + FLOATS_PER_VERTEX > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
        final float[] values = {x, y, z, u, v, r, g, b, a, nx, ny, nz};
        System.arraycopy(values, 0, vertices, size, FLOATS_PER_VERTEX);
        size += FLOATS_PER_VERTEX;
    }

    /**
     * Sends the batch through GL, then empties it. The vertices wait until here, so callers may read GL
     * state between vertex calls (no glGet is allowed between glBegin and glEnd).
     */
    public void draw() {
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < size; i += FLOATS_PER_VERTEX) {
            GL11.glColor4f(vertices[i + 5], vertices[i + 6], vertices[i + 7], vertices[i + 8]);
            GL11.glTexCoord2f(vertices[i + 3], vertices[i + 4]);
            GL11.glNormal3f(vertices[i + 9], vertices[i + 10], vertices[i + 11]);
            GL11.glVertex3f(vertices[i], vertices[i + 1], vertices[i + 2]);
        }
        GL11.glEnd();
        size = 0;
    }
}
