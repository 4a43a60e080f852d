// Stand-in for the host (Minecraft): an entity with a world, a position, a yaw and an alive flag.
package net.minecraft.entity;

import net.minecraft.world.World;

public class Entity {
    public World field_70170_p;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    /** Yaw in degrees. */
    public float field_70177_z;
    public boolean dead;

    public Entity(World world) {
        this.field_70170_p = world;
    }

    /** Alive: not dead. */
    public boolean func_70089_S() {
        return !dead;
    }
}
