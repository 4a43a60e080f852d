// Stand-in for the host (Minecraft): the one client instance, holding a world, a player and a paused flag that a host sets.
package net.minecraft.client;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.world.World;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The loaded world, null when none. */
    public World field_71441_e;
    public EntityPlayerSP field_71439_g;
    public boolean paused;

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    public boolean func_147113_T() {
        return paused;
    }
}
