// Stand-in for the host (Minecraft): the six faces of a block, each with its unit vector.
package net.minecraft.util;

import net.minecraft.util.math.Vec3i;

public enum EnumFacing {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final Vec3i direction;

    EnumFacing(int x, int y, int z) {
        this.direction = new Vec3i(x, y, z);
    }

    /** The face's unit vector. */
    public Vec3i func_176730_m() {
        return direction;
    }
}
