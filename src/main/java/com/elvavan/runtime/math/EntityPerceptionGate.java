package com.elvavan.runtime.math;

import com.elvavan.runtime.api.RayProfile;
import com.elvavan.runtime.api.RayRequest;
import com.elvavan.runtime.perception.RuntimeRayTracingService;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class EntityPerceptionGate {

    private final RuntimeRayTracingService rayTracingService;

    public EntityPerceptionGate(RuntimeRayTracingService rayTracingService) {
        this.rayTracingService = rayTracingService;
    }

    /**
     * Returns false for a missing or dead observer, a missing or offline target, or a target
     * beyond radius. Otherwise true when no block stands between the observer's eyes and the
     * target's.
     */
    public boolean hasLineOfSight(Entity observer, Player target, double radius) {
        if (observer == null || target == null || observer.isDead() || !target.isOnline()) {
            return false;
        }

        // The ray starts at 85% of the observer's height above its feet, roughly eye level.
        Vector origin = observer.getLocation().toVector().add(new Vector(0.0D, observer.getHeight() * 0.85D, 0.0D));
        Vector direction = target.getEyeLocation().toVector().subtract(origin);
        // Compares squared lengths to avoid a square root. For example, radius 16 allows up to
        // 256.
        if (direction.lengthSquared() > radius * radius) {
            return false;
        }

        // The ray ends at the target's eyes, so a block behind the target does not count.
        RayRequest request = RayRequest.player(target, origin, direction, RayProfile.AI_VISIBILITY,
                Math.sqrt(direction.lengthSquared()), 0);
        return !rayTracingService.trace(request).hit;
    }
}
