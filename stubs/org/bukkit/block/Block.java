// Stand-in for the server API's Block: one position of a world and its type.
package org.bukkit.block;

import org.bukkit.Material;

public final class Block {

    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;

    public Block(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    /** The stand-in has no block physics, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
