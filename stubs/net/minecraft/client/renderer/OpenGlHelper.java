// Stand-in for the host (Minecraft): lightmap coordinates and separate blend functions through LWJGL.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public class OpenGlHelper {
    /** The lightmap coordinates last set on the lightmap unit. */
    public static float lastBrightnessX;
    public static float lastBrightnessY;
    /** The lightmap texture unit. */
    public static int field_77476_b = GL13.GL_TEXTURE1;

    /** Sets the texture coordinates of a unit; for the lightmap unit they are also kept as lastBrightnessX/Y. */
    public static void func_77475_a(int unit, float x, float y) {
        GL13.glMultiTexCoord2f(unit, x, y);
        if (unit == field_77476_b) {
            lastBrightnessX = x;
            lastBrightnessY = y;
        }
    }

    public static void func_148821_a(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
}
