// Stand-in for a Minecraft world: a map of blocks (an unset block is AIR) and the entities
// spawned into it. Explosions and particles are only logged.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class World {

    private record Position(int x, int y, int z) {}

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Logger logger;
    private final Map<Position, Block> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    World(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name);
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Position(x, y, z), p -> new Block(x, y, z));
    }

    /** The living entities spawned into this world. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return List.copyOf(entities);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    public void createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        logger.info("Explosion in " + name + " at " + x + ", " + y + ", " + z + " power=" + power);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
        logger.info(count + " " + particle + " particles (" + data + ") in " + name + " at " + x + ", " + y + ", " + z);
    }

    /**
     * Walks the ray cell by cell and returns the first block that is not air, with the point where
     * the ray enters it; null when none lies within maxDistance. NEVER passes through water and lava,
     * and ignorePassableBlocks through blocks that are not solid.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        Vector d = direction.clone().normalize();
        double[] from = {start.getX(), start.getY(), start.getZ()};
        double[] step = {d.getX(), d.getY(), d.getZ()};
        int[] cell = {start.getBlockX(), (int) Math.floor(start.getY()), start.getBlockZ()};
        double t = 0.0;
        while (t <= maxDistance) {
            Block block = getBlockAt(cell[0], cell[1], cell[2]);
            Material type = block.getType();
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            boolean passable = ignorePassableBlocks && !type.isSolid();
            if (!type.isAir() && !(fluid && fluids == FluidCollisionMode.NEVER) && !passable) {
                return new RayTraceResult(start.toVector().add(d.clone().multiply(t)), block);
            }
            int axis = -1;
            double next = Double.POSITIVE_INFINITY;
            for (int i = 0; i < 3; i++) {
                if (step[i] == 0) continue;
                double face = step[i] > 0 ? cell[i] + 1 : cell[i];
                double at = (face - from[i]) / step[i];
                if (at < next) {
                    next = at;
                    axis = i;
                }
            }
            if (axis < 0) return null;
            cell[axis] += step[axis] > 0 ? 1 : -1;
            t = next;
        }
        return null;
    }
}
