// Stand-in for the host (Minecraft): a world that knows its side and the tile entities placed in it.
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

public class World {
    /** Whether this is the client side's world. */
    public final boolean field_72995_K;
    private final Map<BlockPos, TileEntity> tileEntities = new HashMap<>();

    public World(boolean clientSide) {
        this.field_72995_K = clientSide;
    }

    /** The tile entity placed at pos, or null. */
    public TileEntity func_175625_s(BlockPos pos) {
        return tileEntities.get(pos);
    }

    /** Places the tile entity at pos and sets its world and position. */
    public void setTileEntity(BlockPos pos, TileEntity tileEntity) {
        tileEntity.world = this;
        tileEntity.pos = pos;
        tileEntities.put(pos, tileEntity);
    }
}
