// Stand-in for the host (Minecraft): the client's own player.
package net.minecraft.client.entity;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityPlayerSP extends Entity {
    public EntityPlayerSP(World world) {
        super(world);
    }
}
