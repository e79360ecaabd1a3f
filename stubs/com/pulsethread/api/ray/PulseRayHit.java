// Part of the PulseThreadCore replacement: one impact of a ray, as the core describes it.
package com.pulsethread.api.ray;

import org.bukkit.util.Vector;

public final class PulseRayHit {

    public enum MaterialClass { SOLID, POROUS, FLUID, TRANSPARENT }

    public enum Medium { AIR, WATER, LAVA }

    public final Vector position;
    public final Vector normal;
    public final double distance;
    public final String target;
    public final MaterialClass materialClass;
    public final Medium medium;
    public final double reflectivity;

    public PulseRayHit(Vector position, Vector normal, double distance, String target,
                       MaterialClass materialClass, Medium medium, double reflectivity) {
        this.position = position;
        this.normal = normal;
        this.distance = distance;
        this.target = target;
        this.materialClass = materialClass;
        this.medium = medium;
        this.reflectivity = reflectivity;
    }
}
