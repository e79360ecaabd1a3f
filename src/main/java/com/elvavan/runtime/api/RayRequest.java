/*
 * Immutable description of one ray to trace: world, optional player, origin, direction, profile
 * and the distance and bounce limits. The three static factories differ only in whether a player
 * is attached, and each routes through the single constructor, which checks and normalizes the
 * fields. Each request carries a UUID, random unless one is supplied.
 */
package com.elvavan.runtime.api;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Inmutable. Una request describe UN rayo:
 *
 * <pre>
 *   origen + dirección + perfil + maxDistance + maxBounces
 * </pre>
 *
 * <p>{@code maxDistance} y {@code maxBounces} se limitan a valores no negativos.</p>
 *
 * <p>{@code player} es opcional ({@code null} cuando el rayo no nace de un
 * jugador concreto). {@code playerId()} es solo conveniencia.</p>
 */
public final class RayRequest {

    public final World world;
    @Nullable
    public final Player player;
    public final Vector origin;
    public final Vector direction;
    public final RayProfile profile;
    public final double maxDistance;
    public final int maxBounces;
    public final UUID requestId;

    public RayRequest(World world, @Nullable Player player, Vector origin, Vector direction,
                      RayProfile profile, double maxDistance, int maxBounces,
                      @Nullable UUID requestId) {
        this.world = Objects.requireNonNull(world, "world");
        this.player = player;
        this.origin = Objects.requireNonNull(origin, "origin");
        this.direction = Objects.requireNonNull(direction, "direction");
        this.profile = Objects.requireNonNull(profile, "profile");
        // Negative limits clamp to zero, so maxDistance -3.0 becomes 0.0 and maxBounces -1 becomes
        // 0; direction is kept as given, not normalized.
        this.maxDistance = Math.max(0.0, maxDistance);
        this.maxBounces = Math.max(0, maxBounces);
        // A fresh random id is drawn when none is passed, so two requests built from identical
        // arguments still carry distinct ids.
        this.requestId = requestId != null ? requestId : UUID.randomUUID();
    }

    public static RayRequest global(World world, Vector origin, Vector direction,
                                    RayProfile profile, double maxDistance, int maxBounces) {
        return new RayRequest(world, null, origin, direction, profile, maxDistance, maxBounces, null);
    }

    /**
     * Same result as global: a request with no player and a generated id.
     */
    public static RayRequest of(World world, Vector origin, Vector direction,
                                RayProfile profile, double maxDistance, int maxBounces) {
        return global(world, origin, direction, profile, maxDistance, maxBounces);
    }

    public static RayRequest player(Player player, Vector origin, Vector direction,
                                    RayProfile profile, double maxDistance, int maxBounces) {
        // The world is read from the player, so a null player fails here with a
        // NullPointerException before the constructor's own checks run.
        return new RayRequest(player.getWorld(), player, origin, direction, profile, maxDistance, maxBounces, null);
    }

    @Nullable
    public UUID playerId() {
        return player != null ? player.getUniqueId() : null;
    }
}
