// Stand-in for the server API's RayTraceResult: where a ray met a block.
package org.bukkit.util;

import org.bukkit.block.Block;

public final class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() {
        return hitPosition;
    }

    public Block getHitBlock() {
        return hitBlock;
    }
}
