// Stand-in for the host (Minecraft): a block's tile entity, with the world and position it was placed at.
package net.minecraft.tileentity;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class TileEntity {
    /** Set by World.setTileEntity. */
    public World world;
    public BlockPos pos;

    public World func_145831_w() {
        return world;
    }

    public BlockPos func_174877_v() {
        return pos;
    }
}
