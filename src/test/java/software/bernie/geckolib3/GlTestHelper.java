package software.bernie.geckolib3;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.geo.raw.pojo.Converter;
import software.bernie.geckolib3.geo.raw.tree.RawGeometryTree;
import software.bernie.geckolib3.geo.render.GeoBuilder;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.renderers.geo.GeoVboCache;

/** Rendering tests' GL window, known projection, pixel reads and one-cube model. */
public final class GlTestHelper {
    private static final int SIZE = 64;

    /**
     * Opens the window once; clears it. 16 pixels a block, model origin at the centre, 5 blocks in front
     * of the eye; back faces culled.
     */
    public static void frame() throws Exception {
        if (!Display.isCreated()) {
            Display.setDisplayMode(new DisplayMode(SIZE, SIZE));
            Display.create();
        }
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(-2, 2, -2, 2, 1, 11);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glTranslatef(0, 0, -5);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    public static ByteBuffer pixels(int x, int y, int size) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(size * size * 4);
        GL11.glReadPixels(x, y, size, size, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }

    /** Pixel (x, y) from the bottom left as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        return pixels(x, y, 1).order(ByteOrder.BIG_ENDIAN).getInt(0) >>> 8;
    }

    public static ByteBuffer pixels() {
        return pixels(0, 0, SIZE);
    }

    /**
     * Bone "body", pivot (-8, 0, 0), one 16 x 8 x 16 cube from (-16, 0, 0): in model space (x mirrored) pivot
     * x 0.5 and the cube x 0..1, y 0..0.5 blocks.
     */
    public static GeoModel cube() throws Exception {
        String json = "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":{\"identifier\":"
                + "\"geometry.cube\",\"texture_width\":64,\"texture_height\":64},\"bones\":[{\"name\":\"body\","
                + "\"pivot\":[-8,0,0],\"cubes\":[{\"origin\":[-16,0,0],\"size\":[16,8,16],\"uv\":[0,0]}]}]}]}";
        return GeoBuilder.getGeoBuilder("test").constructGeoModel(
                RawGeometryTree.parseHierarchy(Converter.fromJsonString(json), new ResourceLocation("test:cube")));
    }

    /** A private field of GeoVboCache (owner null) or of one of its objects. */
    public static Object field(Object owner, String name) throws Exception {
        Field field = (owner == null ? GeoVboCache.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
