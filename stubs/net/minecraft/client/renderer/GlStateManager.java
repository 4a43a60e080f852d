// Stand-in for the host (Minecraft): reads GL float state through LWJGL.
package net.minecraft.client.renderer;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

public class GlStateManager {
    public static void func_179111_a(int pname, FloatBuffer out) {
        GL11.glGetFloat(pname, out);
    }
}
