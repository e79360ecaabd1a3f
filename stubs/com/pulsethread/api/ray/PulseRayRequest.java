// Part of the PulseThreadCore replacement: a ray the core is asked to trace.
package com.pulsethread.api.ray;

import org.bukkit.World;
import org.bukkit.util.Vector;

public final class PulseRayRequest {

    public final World world;
    public final Vector origin;
    public final Vector direction;
    public final double maxDistance;
    public final PulseRayProfile profile;

    public PulseRayRequest(World world, Vector origin, Vector direction, double maxDistance, PulseRayProfile profile) {
        this.world = world;
        this.origin = origin;
        this.direction = direction;
        this.maxDistance = maxDistance;
        this.profile = profile;
    }
}
