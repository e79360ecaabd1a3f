// Stand-in for the server API's FluidCollisionMode: NEVER lets a ray pass through fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
