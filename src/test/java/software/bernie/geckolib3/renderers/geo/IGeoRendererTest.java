/*
 * Compares IGeoRenderer's drawing paths pixel for pixel: GPU skinning through render, the cached
 * VBO through GeoVboCache.render, and the Tessellator path forced by overriding renderCube.
 * Further tests cover box UV mapping on the +X face, depth writes for a bone renamed OPbody,
 * hidden bones, and the renderEarly and renderAfter hooks around the draw. Here render returns
 * true for the renderer that needs no Tessellator and false when the Tessellator drew.
 */
package software.bernie.geckolib3.renderers.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static software.bernie.geckolib3.GlTestHelper.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.renderer.Tessellator;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoCube;
import software.bernie.geckolib3.geo.render.built.GeoModel;

public class IGeoRendererTest {
    /**
     * Counts renderCube calls on the tessellated renderer. JUnit builds a new test instance for
     * each test, so the count starts at 0 in each one.
     */
    private int cubes;
    /** Overrides renderCube, so it always takes the Tessellator path. */
    private final IGeoRenderer<Object> tessellated = new IGeoRenderer<Object>() {
        @Override
        public void renderCube(Tessellator tessellator, GeoCube cube, float r, float g, float b, float a) {
            cubes++;
            // Delegates to the interface's default renderCube, so the only thing added is the
            // count.
            IGeoRenderer.super.renderCube(tessellator, cube, r, g, b, a);
        }
    };

    @Test
    public void gpuSkinningCpuVboAndTessellatorDrawTheSamePixels() throws Exception {
        GeoModel model = cube();
        GeoBone body = model.getBone("body").get();
        // About the pivot x 0.5: scaled x -1..1, turned +90 degrees about Z: x 0..0.5, y -1..1 blocks.
        body.setScaleX(2);
        body.setRotationZ((float) (Math.PI / 2));
        // This renderer has no overrides, so render may take the GPU skinning path.
        IGeoRenderer<Object> vbo = new IGeoRenderer<Object>() {};

        frame();
        assertTrue(vbo.render(model, null, 0, 1, 0, 0, 1));
        // Reflection shows that the GPU_SKINNING program was built, which ties this frame to the
        // shader path.
        assertNotEquals(0, field(field(null, "GPU_SKINNING"), "program"));
        // The whole frame is kept as the reference for the other two paths.
        ByteBuffer skinned = pixels();
        // Pixel (36, 20) lies inside the turned bone, while three points around it stay empty,
        // which matches the narrow x 0..0.5, tall y -1..1 shape.
        assertEquals(0xFF0000, pixel(36, 20));
        assertEquals(0, pixel(28, 32));
        assertEquals(0, pixel(44, 32));
        assertEquals(0, pixel(36, 52));

        frame();
        // The same model drawn through the cached VBO must give byte-identical pixels.
        assertTrue(GeoVboCache.render(vbo, model, 1, 0, 0, 1, true));
        assertEquals(skinned, pixels());

        // Back faces are culled by GL here too: a path that kept only back faces would draw nothing.
        frame();
        // The Tessellator path returns false and calls renderCube once, for the model's one cube.
        assertFalse(tessellated.render(model, null, 0, 1, 0, 0, 1));
        assertEquals(1, cubes);
        assertEquals(skinned, pixels());
    }

    @Test
    public void boxUvEastAreaShowsOnThePlusXFaceThroughVboAndTessellator() throws Exception {
        frame();
        // cube()'s box UV east area is u 0..16, v 16..24 of 64 x 64: green there, blue elsewhere.
        ByteBuffer texels = BufferUtils.createByteBuffer(64 * 64 * 4).order(ByteOrder.BIG_ENDIAN);
        for (int v = 0; v < 64; v++) {
            for (int u = 0; u < 64; u++) texels.putInt(u < 16 && v >= 16 && v < 24 ? 0x00FF00FF : 0x0000FFFF);
        }
        texels.flip();
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Nearest filtering stops the green area and the blue around it from mixing at the sampled
        // pixel.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 64, 64, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        try {
            for (IGeoRenderer<Object> renderer : Arrays.asList(new IGeoRenderer<Object>() {}, tessellated)) {
                frame();
                // Seen from +X: the +X face turned to the eye, the cube's z 0..1 on screen x -1..0.
                GL11.glRotatef(-90, 0, 1, 0);
                // A colour of 1, 1, 1, 1 leaves texels unchanged. The default renderer must return
                // true and the tessellated one false.
                assertEquals(renderer != tessellated, renderer.render(cube(), null, 0, 1, 1, 1, 1));
                // Green at (24, 36) shows that the east area, not the blue rest of the sheet, was
                // mapped onto the +X face.
                assertEquals(0x00FF00, pixel(24, 36));
            }
        } finally {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDeleteTextures(texture);
        }
    }

    @Test
    public void tessellatorDrawsOpBonesWithoutDepthWritesAndSkipsHiddenBones() throws Exception {
        frame();
        GeoModel model = cube();
        GeoBone body = model.getBone("body").get();
        // The bone's name now starts with OP. The depth checks below show that such a bone is
        // drawn without writing depth.
        body.name = "OPbody";
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // Depth is cleared to GL's default of 1, so a depth still at 1 under a red pixel means the
        // draw wrote no depth there.
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        FloatBuffer depth = BufferUtils.createFloatBuffer(1);
        try {
            tessellated.render(model, null, 0, 1, 0, 0, 1);
            GL11.glReadPixels(40, 36, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
        } finally {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
        }
        assertEquals(0xFF0000, pixel(40, 36));
        assertEquals(1, depth.get(0), 0);
        // The depth write mask is on again after the draw, so the renderer restores it.
        assertTrue(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));

        // The hidden bone draws nothing, so the pixel stays at 0.
        body.isHidden = true;
        frame();
        tessellated.render(model, null, 0, 1, 0, 0, 1);
        assertEquals(0, pixel(40, 36));
    }

    @Test
    public void hooksWrapTheDrawAndAListOpenedByRenderEarlyGetsTheTessellator() throws Exception {
        frame();
        GeoModel model = cube();
        int list = GL11.glGenLists(1);
        // renderEarly opens a compile-only display list and renderAfter closes it, so the draw
        // between them is recorded instead of shown.
        IGeoRenderer<Object> listed = new IGeoRenderer<Object>() {
            @Override
            public void renderEarly(Object animatable, float partialTicks, float r, float g, float b, float a) {
                GL11.glNewList(list, GL11.GL_COMPILE);
            }

            @Override
            public void renderAfter(Object animatable, float partialTicks, float r, float g, float b, float a) {
                GL11.glEndList();
            }
        };
        // render returns false because it falls back to the Tessellator while the list is open.
        // Nothing reaches the framebuffer until the list is called.
        assertFalse(listed.render(model, null, 0, 1, 0, 0, 1));
        assertEquals(0, pixel(40, 36));
        GL11.glCallList(list);
        assertEquals(0xFF0000, pixel(40, 36));
        GL11.glDeleteLists(list, 1);
    }
}
