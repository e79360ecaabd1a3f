/*
 * Immutable payload holders, one per task kind, whose public final fields ElvaVanLayer's handlers
 * read directly after an instanceof match. Each constructor rejects null references with a named
 * NullPointerException message. Every type except ModTaskPayload also derives a region key
 * "chunkX:chunkZ" by shifting block x and z right by four bits. Region locking only takes effect
 * when these keys match the strings callers pass to lockRegion.
 */
package com.elvavan.runtime;

import com.elvavan.runtime.mod.ModPayload;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;

/**
 * Payload types that ElvaVanLayer matches with instanceof. They are distinct from the
 * same-named nested classes in PaperRuntimeScheduler, so an instance of one type is not accepted
 * where the other is expected.
 */
public final class PayloadClasses {

    /**
     * The private constructor stops instantiation; the class only groups the nested types.
     */
    private PayloadClasses() {}

    /* ======================================================
       PHYSICS
    ====================================================== */

    public static final class PhysicsPayload {
        public final String worldId;
        public final int x;
        public final int y;
        public final int z;
        /**
         * The key is derived, not passed in, and y plays no part, so every height in one chunk
         * column shares a key.
         */
        public final String regionKey;
        public final Material block;
        public final boolean explosion;
        public final boolean particle;

        public PhysicsPayload(
                String worldId,
                int x,
                int y,
                int z,
                Material block,
                boolean explosion,
                boolean particle
        ) {
            this.worldId = Objects.requireNonNull(worldId, "worldId cannot be null");
            this.x = x;
            this.y = y;
            this.z = z;
            this.block = Objects.requireNonNull(block, "block cannot be null");
            this.explosion = explosion;
            this.particle = particle;

            // 16×16 chunk region grid
            this.regionKey = computeRegionKey(x, z);
        }

        private static String computeRegionKey(int x, int z) {
            // The arithmetic shift divides by 16 rounding toward negative infinity: x=37, z=-5
            // gives "2:-1", and x=-1 gives -1, where integer division would give 0.
            return (x >> 4) + ":" + (z >> 4);
        }

        @Override
        public String toString() {
            return "PhysicsPayload{" +
                    "worldId='" + worldId + '\'' +
                    ", x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    ", regionKey='" + regionKey + '\'' +
                    ", block=" + block +
                    ", explosion=" + explosion +
                    ", particle=" + particle +
                    '}';
        }
    }

    /* ======================================================
       TNT
    ====================================================== */

    public static final class TNTPayload {
        /**
         * ElvaVanLayer sends any task carrying this payload to the main thread without reading
         * these fields.
         */
        public final TNTPrimed tnt;
        public final String regionKey;

        public TNTPayload(TNTPrimed tnt) {
            this.tnt = Objects.requireNonNull(tnt, "tnt cannot be null");
            // The position is read once, at construction, so the key does not follow the TNT as it
            // moves.
            this.regionKey = computeRegionKey(
                    tnt.getLocation().getBlockX(),
                    tnt.getLocation().getBlockZ()
            );
        }

        private static String computeRegionKey(int x, int z) {
            return (x >> 4) + ":" + (z >> 4);
        }

        @Override
        public String toString() {
            return "TNTPayload{" +
                    "tnt=" + tnt +
                    ", regionKey='" + regionKey + '\'' +
                    '}';
        }
    }

    /* ======================================================
       ENTITY
    ====================================================== */

    public static final class EntityPayload {
        public final Entity entity;
        public final String regionKey;

        public EntityPayload(Entity entity) {
            this.entity = Objects.requireNonNull(entity, "entity cannot be null");
            // The same snapshot rule as TNTPayload applies; ElvaVanLayer's ENTITY handler reads
            // only the entity field.
            this.regionKey = computeRegionKey(
                    entity.getLocation().getBlockX(),
                    entity.getLocation().getBlockZ()
            );
        }

        private static String computeRegionKey(int x, int z) {
            return (x >> 4) + ":" + (z >> 4);
        }

        @Override
        public String toString() {
            return "EntityPayload{" +
                    "entity=" + entity +
                    ", regionKey='" + regionKey + '\'' +
                    '}';
        }
    }

    /* ======================================================
       STRUCTURE
    ====================================================== */

    public static final class StructurePayload {
        public final String worldId;
        public final String regionKey;

        public StructurePayload(String worldId, int x, int z) {
            this.worldId = Objects.requireNonNull(worldId, "worldId cannot be null");
            // Only the key is kept and the raw x and z are not stored, so the position cannot be
            // recovered beyond its chunk.
            this.regionKey = computeRegionKey(x, z);
        }

        private static String computeRegionKey(int x, int z) {
            return (x >> 4) + ":" + (z >> 4);
        }

        @Override
        public String toString() {
            return "StructurePayload{" +
                    "worldId='" + worldId + '\'' +
                    ", regionKey='" + regionKey + '\'' +
                    '}';
        }
    }

    /* ======================================================
       MOD TASKS
    ====================================================== */

    public static final class ModTaskPayload {
        /**
         * The wrapped form of a ModPayload; ElvaVanLayer also accepts a bare ModPayload, but
         * checks for this wrapper first.
         */
        public final ModPayload mod;

        public ModTaskPayload(ModPayload mod) {
            this.mod = Objects.requireNonNull(mod, "mod cannot be null");
        }

        @Override
        public String toString() {
            return "ModTaskPayload{" +
                    "mod=" + mod +
                    '}';
        }
    }
}
