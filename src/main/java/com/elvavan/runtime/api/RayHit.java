/*
 * Immutable record of one ray impact: where it landed, how far along the ray it lies, the optional
 * object struck, and that surface's material class, medium and reflectivity. The two shorter
 * constructors fill in defaults and delegate down to the seven-argument one, which holds every
 * check.
 */
package com.elvavan.runtime.api;

import java.util.Objects;

import javax.annotation.Nullable;

import org.bukkit.util.Vector;

public final class RayHit {
    public final Vector position;
    public final Vector normal;
    public final double distance;

    @Nullable
    public final Object target;
    public final MaterialClass materialClass;
    public final Medium medium;
    public final double reflectivity;

    public RayHit(Vector position, double distance, @Nullable Object target) {
        // The defaults describe a solid surface in air with reflectivity 1.0, and the next
        // constructor then supplies the normal.
        this(position, distance, target, MaterialClass.SOLID, Medium.AIR, 1.0);
    }

    public RayHit(Vector position, double distance, @Nullable Object target,
                  MaterialClass materialClass, Medium medium, double reflectivity) {
        // A zero-length vector is stored as the normal when the caller has none to give.
        this(position, new Vector(0, 0, 0), distance, target, materialClass, medium, reflectivity);
    }

    public RayHit(Vector position, Vector normal, double distance, @Nullable Object target,
                  MaterialClass materialClass, Medium medium, double reflectivity) {
        // Every reference field except target is null-checked, while distance and reflectivity are
        // stored exactly as passed, without clamping.
        this.position = Objects.requireNonNull(position, "position");
        this.normal = Objects.requireNonNull(normal, "normal");
        this.distance = distance;
        this.target = target;
        this.materialClass = Objects.requireNonNull(materialClass, "materialClass");
        this.medium = Objects.requireNonNull(medium, "medium");
        this.reflectivity = reflectivity;
    }

    public enum MaterialClass {
        SOLID,
        POROUS,
        FLUID,
        TRANSPARENT
    }

    public enum Medium {
        AIR,
        WATER,
        LAVA
    }
}
