/*
 * Runs GeoVboCache against a live GL context. It covers an instanced batch that draws nothing
 * until it ends, equal shading for a shrunk bone, refusal to render without a context or while a
 * display list is compiling, and freeing of an entry left idle by tick. Each test calls frame()
 * first and checks its results by reading single pixels.
 */
package software.bernie.geckolib3.renderers.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static software.bernie.geckolib3.GlTestHelper.*;

import java.util.Map;

import net.minecraft.client.renderer.OpenGlHelper;

import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;

import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoModel;

public class GeoVboCacheTest {
    /**
     * An IGeoRenderer with no overrides, so every default method of the interface is used.
     */
    private final IGeoRenderer<Object> renderer = new IGeoRenderer<Object>() {};

    @Test
    public void instancedBatchDrawsEveryInstanceAtItsEnd() throws Exception {
        frame();
        GeoModel model = cube();
        assertTrue(GeoVboCache.beginInstancedBatch());
        for (int i = 0; i < 3; i++) {
            GL11.glPushMatrix();
            GL11.glTranslatef(i - 2, -1, 0);
            // Each instance gets one pure channel (red at i 0, green at 1, blue at 2) and is
            // shifted one unit further along x, at -2, -1 and 0.
            assertTrue(GeoVboCache.render(renderer, model, i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0, 1, true));
            GL11.glPopMatrix();
        }
        // While the batch is open, render only queues the instances, so the first pixel is still
        // empty.
        assertEquals(0, pixel(8, 20));
        GeoVboCache.endInstancedBatch();
        // 0xFF0000 >> 8*i gives 0xFF0000, 0x00FF00 and 0x0000FF, so the pixels at x 8, 24 and 40
        // show red, green and blue in order.
        for (int i = 0; i < 3; i++) assertEquals(0xFF0000 >> 8 * i, pixel(8 + 16 * i, 20));
        // the lightmap unit's texturing is left as it was, off
        GL13.glActiveTexture(OpenGlHelper.field_77476_b);
        assertFalse(GL11.glIsEnabled(GL11.GL_TEXTURE_2D));
        // Unit 0 is made active again so later draws do not run on the lightmap unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /** Lit by the default light 0 from the eye: a bone scaled to 0.5 shades its front face as at scale 1. */
    @Test
    public void shrunkBoneKeepsItsLitNormal() throws Exception {
        frame();
        GeoModel shrunk = cube();
        GeoBone body = shrunk.getBone("body").get();
        body.setScaleX(0.5F);
        body.setScaleY(0.5F);
        body.setScaleZ(0.5F);
        GL11.glEnable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_LIGHT0);
        try {
            // The unscaled cube is drawn first, to give the reference colour for the same pixel.
            assertTrue(GeoVboCache.render(renderer, cube(), 1, 1, 1, 1, true));
            int unscaled = pixel(40, 34);
            frame();
            assertTrue(GeoVboCache.render(renderer, shrunk, 1, 1, 1, 1, true));
            assertEquals(unscaled, pixel(40, 34));
        } finally {
            // Lighting is turned off even when an assertion fails, because the GL state carries
            // into the next test.
            GL11.glDisable(GL11.GL_LIGHT0);
            GL11.glDisable(GL11.GL_LIGHTING);
        }
    }

    @Test
    public void canRenderRefusesWithoutContextAndWhileCompilingAList() throws Exception {
        frame();
        assertTrue(GeoVboCache.canRender(renderer));
        // After release no context is current on this thread. makeCurrent in the finally block
        // restores it for the rest of the test.
        Display.releaseContext();
        try {
            assertFalse(GeoVboCache.canRender(renderer));
        } finally {
            Display.makeCurrent();
        }
        GeoModel model = cube();
        int list = GL11.glGenLists(1);
        GL11.glNewList(list, GL11.GL_COMPILE);
        // While a list is compiling, canRender refuses and render returns false. The geometry
        // still lands in the list, as the red pixel after glCallList shows.
        assertFalse(GeoVboCache.canRender(renderer));
        assertFalse(renderer.render(model, null, 0, 1, 0, 0, 1));
        GL11.glEndList();
        GL11.glCallList(list);
        assertEquals(0xFF0000, pixel(40, 36));
        GL11.glDeleteLists(list, 1);
    }

    @Test
    public void tickFreesAnEntryIdle1200Ticks() throws Exception {
        frame();
        GeoModel model = cube();
        assertTrue(GeoVboCache.render(renderer, model, 1, 0, 0, 1, true));
        // Reflection reaches the private MODELS map and the entry's staticEntry.bufferId, so the
        // test can check that the GL buffer is deleted and not only the map entry.
        Map<?, ?> models = (Map<?, ?>) field(null, "MODELS");
        int buffer = (Integer) field(field(models.get(model), "staticEntry"), "bufferId");
        // 1199 ticks keep the entry. The 1200th removes it and deletes its buffer.
        for (int i = 0; i < 1199; i++) GeoVboCache.tick();
        assertTrue(models.containsKey(model));
        GeoVboCache.tick();
        assertFalse(models.containsKey(model));
        assertFalse(GL15.glIsBuffer(buffer));
    }
}
