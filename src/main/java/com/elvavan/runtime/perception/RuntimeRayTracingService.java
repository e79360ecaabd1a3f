/*
 * Traces rays through the block grid of a Bukkit world by stepping from cell to cell until it
 * reaches the first block that is neither air nor on the pass-through list, or until it runs out
 * of distance. doTrace first looks up a short-lived cache keyed on a quantized copy of the
 * request. On a miss it casts the primary ray and, for the sound and combat-occlusion profiles,
 * six more probes along the world axes. It then derives an energy value from the hit distance and
 * stores the result in the cache. Every lookup and insert locks the cache map.
 */
package com.elvavan.runtime.perception;

import com.elvavan.runtime.api.RayHit;
import com.elvavan.runtime.api.RayProfile;
import com.elvavan.runtime.api.RayRequest;
import com.elvavan.runtime.api.RayResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/**
 * DDA tabanlı maskeli ışın taraması, çok yönlü probler ve hafif cache.
 */
public final class RuntimeRayTracingService extends RayTracingService {

    // === Cache ===
    private static final int CACHE_MAX = 4096;
    /**
     * Entries older than this many milliseconds are ignored on lookup and recomputed. Stale
     * entries are not removed on expiry; they stay until a new put replaces them or the size cap
     * evicts them.
     */
    private static final long CACHE_TTL_MS = 60L;

    /**
     * Quantized request fields, so nearby requests share an entry. Equality and hashing use all
     * ten fields.
     */
    private static final class CacheKey {
        final UUID world;
        final int ox, oy, oz;
        final short dx, dy, dz;
        final short maxD;
        final byte profile;
        final byte bounces;
        CacheKey(UUID w, int ox, int oy, int oz, short dx, short dy, short dz, short maxD, byte profile, byte bounces) {
            this.world = w; this.ox = ox; this.oy = oy; this.oz = oz;
            this.dx = dx; this.dy = dy; this.dz = dz; this.maxD = maxD; this.profile = profile; this.bounces = bounces;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheKey k)) return false;
            return ox == k.ox && oy == k.oy && oz == k.oz &&
                    dx == k.dx && dy == k.dy && dz == k.dz &&
                    maxD == k.maxD && profile == k.profile && bounces == k.bounces && world.equals(k.world);
        }
        @Override public int hashCode() {
            int h = world.hashCode();
            h = h * 31 + ox; h = h * 31 + oy; h = h * 31 + oz;
            h = h * 31 + dx; h = h * 31 + dy; h = h * 31 + dz;
            h = h * 31 + maxD; h = h * 31 + profile; h = h * 31 + bounces;
            return h;
        }
    }

    private static final class CacheEntry {
        final RayResult result;
        final long createdMs;
        CacheEntry(RayResult result, long createdMs) { this.result = result; this.createdMs = createdMs; }
    }

    /**
     * Access-ordered LinkedHashMap acting as an LRU: once a put pushes the size above CACHE_MAX,
     * the least recently used entry is dropped. Even get reorders entries, which is why every use
     * runs under synchronized.
     */
    private final Map<CacheKey, CacheEntry> cache =
            new LinkedHashMap<>(512, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<CacheKey, CacheEntry> e) {
                    return size() > CACHE_MAX;
                }
            };

    /**
     * Example: origin x 10.53 gives floor(168.48) = 168; direction (3,0,4) normalizes to
     * (0.6,0,0.8) and becomes (154,0,205); maxDistance 32.3 gives round(129.2) = 129.
     */
    private CacheKey makeKey(RayRequest req) {
        // grid: 1/16 blok hassasiyet
        UUID w = req.world.getUID();
        int ox = (int) Math.floor(req.origin.getX() * 16.0);
        int oy = (int) Math.floor(req.origin.getY() * 16.0);
        int oz = (int) Math.floor(req.origin.getZ() * 16.0);

        Vector d = req.direction.clone();
        if (d.lengthSquared() != 0.0) d.normalize();
        short dx = (short) clamp16(Math.round(d.getX() * 256.0));
        short dy = (short) clamp16(Math.round(d.getY() * 256.0));
        short dz = (short) clamp16(Math.round(d.getZ() * 256.0));
        // Distance is quantized to quarter blocks and clamped to [0, 32767], so negative distances
        // share key 0.
        short maxD = (short) Math.max(0L, Math.min(Short.MAX_VALUE, Math.round(req.maxDistance * 4.0)));
        byte profile = (byte) (req.profile == null ? RayProfile.GENERIC.ordinal() : req.profile.ordinal());
        // Bounces are capped at 1 when tracing, so 0 and 1 are the only keys.
        byte bounces = (byte) Math.min(Math.max(0, req.maxBounces), 1);
        return new CacheKey(w, ox, oy, oz, dx, dy, dz, maxD, profile, bounces);
    }

    private static long clamp16(long v) { return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)); }

    @Override
    protected RayResult doTrace(RayRequest request) {
        Objects.requireNonNull(request, "request");
        final long t0 = System.nanoTime();

        // Cache
        final CacheKey key = makeKey(request);
        final long now = System.currentTimeMillis();
        synchronized (cache) {
            CacheEntry ce = cache.get(key);
            if (ce != null && now - ce.createdMs <= CACHE_TTL_MS) {
                RayResult r = ce.result;
                // A hit returns a fresh RayResult with the cached flag set, this call's elapsed
                // time and ";cache=HIT" appended to the note. The stored entry is left unchanged.
                return new RayResult(r.hit, r.distance, r.energy, r.bounces, r.hits, r.usedProfile, true, System.nanoTime() - t0, (r.note == null ? "" : r.note) + ";cache=HIT");
            }
        }

        // Param
        final double maxDist = Math.max(0.0, request.maxDistance);
        final int maxBounces = Math.max(0, request.maxBounces);
        final RayProfile profile = Objects.requireNonNullElse(request.profile, RayProfile.GENERIC);

        Vector dir = request.direction.clone();
        // A zero direction returns EMPTY before any tracing and is never cached.
        if (dir.lengthSquared() == 0.0) return RayResult.EMPTY;
        dir.normalize();

        // Ana ray
        List<RayHit> hits = new ArrayList<>();
        RayHit primary = traceOne(request, request.origin, dir, maxDist, "PRIMARY");
        boolean hit = primary != null;
        double dist = hit ? primary.distance : maxDist;
        if (primary != null) hits.add(primary);
        else {
            // On a miss, a synthetic PRIMARY_MISS hit is recorded at full distance. It faces back
            // along the ray, is TRANSPARENT, has zero reflectivity, and its medium is taken from
            // the origin block.
            RayHit.Medium med = detectMedium(request.world, request.origin);
            hits.add(new RayHit(request.origin.clone().add(dir.clone().multiply(maxDist)),
                    dir.clone().multiply(-1), maxDist, "PRIMARY_MISS", RayHit.MaterialClass.TRANSPARENT, med, 0.0));
        }

        // Yardımcı probler (çevre algısı)
        if (profile == RayProfile.SOUND || profile == RayProfile.SOUND_REFLECTIVE || profile == RayProfile.COMBAT_OCCLUSION) {
            // The probes reuse the primary ray's maximum distance. Each probe adds exactly one
            // entry, real or synthetic, so the list holds seven hits for these profiles.
            hits.add(traceProbe(request, request.origin, new Vector(1,0,0), maxDist, "PROBE_+X"));
            hits.add(traceProbe(request, request.origin, new Vector(-1,0,0), maxDist, "PROBE_-X"));
            hits.add(traceProbe(request, request.origin, new Vector(0,1,0), maxDist, "PROBE_+Y"));
            hits.add(traceProbe(request, request.origin, new Vector(0,-1,0), maxDist, "PROBE_-Y"));
            hits.add(traceProbe(request, request.origin, new Vector(0,0,1), maxDist, "PROBE_+Z"));
            hits.add(traceProbe(request, request.origin, new Vector(0,0,-1), maxDist, "PROBE_-Z"));
        }

        // Example: a hit at 8 with maxDist 32 gives 1 - 8/32 = 0.75. A maxDist below 1 divides by
        // 1 instead. A miss always reports 1.0.
        double energy = hit ? (1.0 - Math.min(1.0, dist / Math.max(1.0, maxDist))) : 1.0;
        RayResult result = new RayResult(hit, dist, energy, Math.min(maxBounces, 1), hits, profile, false,
                System.nanoTime() - t0, "maxD=" + maxDist + ";profile=" + profile.name());

        // The entry is timestamped with the time captured before tracing, so tracing time counts
        // toward the TTL.
        synchronized (cache) { cache.put(key, new CacheEntry(result, now)); }
        return result;
    }

    /**
     * Like the primary ray, but it never returns null: a miss yields a synthetic hit at full
     * distance. A zero direction falls back to +Z.
     */
    private RayHit traceProbe(RayRequest req, Vector origin, Vector dir, double max, String label) {
        Vector d = dir.clone();
        if (d.lengthSquared() == 0) d = new Vector(0,0,1);
        d.normalize();
        RayHit h = traceOne(req, origin, d, max, label);
        if (h != null) return h;
        RayHit.Medium med = detectMedium(req.world, origin);
        return new RayHit(origin.clone().add(d.clone().multiply(max)), d.clone().multiply(-1), max, label, RayHit.MaterialClass.TRANSPARENT, med, 0.0);
    }

    /** DDA ile tek ışın izleme; ilk bloklayıcıda döner. */
    private RayHit traceOne(RayRequest req, Vector origin, Vector dir, double maxDist, String label) {
        World world = req.world;

        int x = (int) Math.floor(origin.getX());
        int y = (int) Math.floor(origin.getY());
        int z = (int) Math.floor(origin.getZ());

        double dx = dir.getX();
        double dy = dir.getY();
        double dz = dir.getZ();

        int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        int stepZ = dz > 0 ? 1 : (dz < 0 ? -1 : 0);

        // tDelta is the ray distance needed to cross one whole cell on that axis. An axis the ray
        // does not move along gets infinity, so it is never stepped.
        double tDeltaX = (stepX == 0) ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double tDeltaY = (stepY == 0) ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double tDeltaZ = (stepZ == 0) ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);

        // tMax is the distance to the first cell boundary on each axis. Example: origin x 2.3 with
        // dx 0.6 gives tDeltaX 1.667 and tMaxX 0.7 × 1.667 = 1.167.
        double tMaxX = (stepX > 0) ? (1.0 - (origin.getX() - Math.floor(origin.getX()))) * tDeltaX :
                (stepX < 0) ? (origin.getX() - Math.floor(origin.getX())) * tDeltaX : Double.POSITIVE_INFINITY;
        double tMaxY = (stepY > 0) ? (1.0 - (origin.getY() - Math.floor(origin.getY()))) * tDeltaY :
                (stepY < 0) ? (origin.getY() - Math.floor(origin.getY())) * tDeltaY : Double.POSITIVE_INFINITY;
        double tMaxZ = (stepZ > 0) ? (1.0 - (origin.getZ() - Math.floor(origin.getZ()))) * tDeltaZ :
                (stepZ < 0) ? (origin.getZ() - Math.floor(origin.getZ())) * tDeltaZ : Double.POSITIVE_INFINITY;

        double t = 0.0;
        RayHit.Medium medium = detectMedium(world, origin);
        // This normal is reported only when the starting cell itself blocks. After any step, it is
        // replaced by the face just crossed.
        Vector normal = dir.clone().multiply(-1); // başlangıça yakın normal

        // t is the distance at which the ray entered the current cell. The last cell entered at or
        // below maxDist is still examined.
        while (t <= maxDist) {
            Block b = world.getBlockAt(x, y, z);
            Material type = b.getType();

            // ortam (su/lav/hava)
            if (type == Material.WATER) medium = RayHit.Medium.WATER;
            else if (type == Material.LAVA) medium = RayHit.Medium.LAVA;
            else if (type.isAir()) medium = RayHit.Medium.AIR;

            // maskeli blok filtresi: hava dışındaki her şeyi blok say,
            // ama algı açısından irrelevant (çimen, meşale, çiçek vb.) blokları atla.
            if (!type.isAir() && !isNonBlocking(type)) {
                RayHit.MaterialClass mc = classify(type);
                double reflect = reflectivity(mc, type);
                // The hit point is where the ray enters the blocking cell, not the block's centre.
                Vector hitPos = origin.clone().add(dir.clone().multiply(t));
                return new RayHit(hitPos, normal, t, label, mc, medium, reflect);
            }

            // DDA adım
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX; t = tMaxX; tMaxX += tDeltaX; normal = new Vector(-stepX, 0, 0);
                } else {
                    z += stepZ; t = tMaxZ; tMaxZ += tDeltaZ; normal = new Vector(0, 0, -stepZ);
                }
            } else {
                if (tMaxY < tMaxZ) {
                    y += stepY; t = tMaxY; tMaxY += tDeltaY; normal = new Vector(0, -stepY, 0);
                } else {
                    z += stepZ; t = tMaxZ; tMaxZ += tDeltaZ; normal = new Vector(0, 0, -stepZ);
                }
            }
        }
        // Reached only when no blocking block lies within maxDist.
        return null;
    }

    // Işını engellemeyen, algı açısından irrelevant bloklar
    private boolean isNonBlocking(Material m) {
        if (m == Material.TALL_GRASS) return true;
        if (m == Material.SHORT_GRASS) return true;
        if (m == Material.SEAGRASS) return true;
        if (m == Material.KELP) return true;
        if (m == Material.KELP_PLANT) return true;
        String n = m.name();
        if (n.contains("TORCH")) return true;
        if (n.contains("FLOWER")) return true;
        if (n.contains("SAPLING")) return true;
        return false;
    }

    /**
     * The checks run in order: fluids first, then any name with GLASS, then leaves or wool.
     * Everything else falls to SOLID.
     */
    private RayHit.MaterialClass classify(Material m) {
        if (m == Material.WATER || m == Material.LAVA) return RayHit.MaterialClass.FLUID;
        String n = m.name();
        if (n.contains("GLASS")) return RayHit.MaterialClass.TRANSPARENT;
        if (n.contains("LEAVES") || n.contains("WOOL")) return RayHit.MaterialClass.POROUS;
        // default heuristik: çoğu blok solidtir
        return RayHit.MaterialClass.SOLID;
    }

    /**
     * The result depends only on the class. SOLID and any other class get 0.85.
     */
    private double reflectivity(RayHit.MaterialClass mc, Material m) {
        return switch (mc) {
            case TRANSPARENT -> 0.2;
            case POROUS      -> 0.35;
            case FLUID       -> 0.1;
            default          -> 0.85;
        };
    }

    /**
     * Looks only at the block containing pos. Anything other than water or lava, including solid
     * blocks, is reported as AIR.
     */
    private RayHit.Medium detectMedium(World w, Vector pos) {
        Block b = w.getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
        Material t = b.getType();
        if (t == Material.WATER) return RayHit.Medium.WATER;
        if (t == Material.LAVA) return RayHit.Medium.LAVA;
        return RayHit.Medium.AIR;
    }
}
