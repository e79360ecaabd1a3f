/*
 * Ray query encoded field by field in this order by SISPacketCodec; origin and direction must be
 * non-null.
 */
package com.elvavan.runtime.sis;

import java.util.UUID;

import org.bukkit.util.Vector;

public record SISRayRequest(
        UUID requestId,
        SISRayProfile profile,
        Vector origin,
        Vector direction,
        double maxDistance,
        int flags
) {
}
