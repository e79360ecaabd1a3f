// Stand-in for the server API's Material: the block types ElvaVan names, and a few plain ones.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, STONE, GLASS, OAK_LEAVES, WHITE_WOOL, TORCH, TNT,
    WATER, LAVA, TALL_GRASS, SHORT_GRASS, SEAGRASS, KELP, KELP_PLANT;

    public boolean isAir() {
        return this == AIR;
    }

    /** False for air, fluids and the blocks a ray or a player passes through: torches and plants. */
    public boolean isSolid() {
        return switch (this) {
            case AIR, WATER, LAVA, TORCH, TALL_GRASS, SHORT_GRASS, SEAGRASS, KELP, KELP_PLANT -> false;
            default -> true;
        };
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
