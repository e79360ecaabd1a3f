// Stand-in for the server API's Entity: a thing standing at a location of a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Its getLocation returns the stored Location itself, while the server API returns a copy.
 */
public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final Location location;
    private final double height;
    private volatile boolean dead;

    public Entity(Location location, double height) {
        this.location = location;
        this.height = height;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getHeight() {
        return height;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
    }
}
