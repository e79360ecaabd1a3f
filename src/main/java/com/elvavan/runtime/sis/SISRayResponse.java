/*
 * Ray result; the codec sends a null hitBlock as 0,0,0 and decodes a miss's block back to null.
 */
package com.elvavan.runtime.sis;

import java.util.UUID;

import org.bukkit.util.Vector;

public record SISRayResponse(
        UUID requestId,
        boolean hit,
        double distance,
        Vector hitPos,
        SISBlockPos hitBlock,
        String dimensionId,
        long computeNanos,
        boolean fromCache
) {
}
