// Stand-in for the host (Minecraft): frees GL display lists through LWJGL.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public class GLAllocation {
    /** Deletes one display list. */
    public static void func_74523_b(int list) {
        GL11.glDeleteLists(list, 1);
    }
}
