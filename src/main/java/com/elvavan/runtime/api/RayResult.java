/*
 * Immutable outcome of one traced ray plus surroundings metrics, which the constructor derives
 * from hits whose target is a String label starting with PROBE_. Scalars are clamped first. Then
 * the probe hits are folded into per-group openness averages, the nearest solid distance and a
 * summed direction vector. The probe range comes from a maxD= entry in the note when that entry is
 * positive, and from the ray distance otherwise.
 */
package com.elvavan.runtime.api;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.bukkit.util.Vector;

/**
 * Inmutable.
 *
 * <p>Contiene los impactos del rayo ({@link #hits}, {@link #firstHit()}) y la
 * energía restante ({@link #energy}).</p>
 *
 * <p>Los campos derivados (apertura horizontal/vertical, sólido más cercano,
 * dirección dominante) se calculan a partir de los hits etiquetados {@code PROBE_*}.</p>
 */
public final class RayResult {

    /** Resultado "vacío" canónico. */
    public static final RayResult EMPTY = new RayResult(
            false, 0.0, 0.0, 0,
            Collections.<RayHit>emptyList(),
            RayProfile.GENERIC, false, 0L, null);

    public final boolean hit;
    public final double distance;
    /**
     * Energía del rayo tras las atenuaciones. En el rango {@code [0,1]}.
     */
    public final double energy;
    public final int bounces;

    public final double enclosureScore;
    public final double verticalOpenness;
    public final double horizontalOpenness;
    public final double nearestSolidDistance;
    public final Vector dominantBlockDirection;

    public final List<RayHit> hits;

    public final RayProfile usedProfile;
    public final boolean cached;
    public final long computeNanos;

    @Nullable
    public final String note;

    public RayResult(
            boolean hit, double distance, double energy, int bounces,
            @Nullable List<RayHit> hits,
            @Nullable RayProfile usedProfile, boolean cached, long computeNanos, @Nullable String note) {

        this.hit = hit;
        this.distance = Math.max(0.0, distance);
        // Energy is clamped into [0,1], so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.energy = Math.max(0.0, Math.min(1.0, energy));
        this.bounces = Math.max(0, bounces);
        // A null list becomes an empty one, so the probe loop and the accessors below need no null
        // check.
        this.hits = hits == null ? Collections.<RayHit>emptyList() : Collections.unmodifiableList(hits);
        this.usedProfile = usedProfile != null ? usedProfile : RayProfile.GENERIC;
        this.cached = cached;
        this.computeNanos = Math.max(0, computeNanos);
        this.note = note;

        // -------- derivados de los probes --------
        final double maxProbeDistance = Math.max(0.0D, this.distance);
        // Si `note` contiene `maxD=<v>` (terminado en ';' o al final), se usa como
        // distancia máxima de los probes; si falta o no es positivo, se usa el fallback.
        double fallbackMax = -1.0D;
        // For a note such as "maxD=24;x=1" the token is "24" and fallbackMax becomes 24.0;
        // unparsable text leaves it at -1.0.
        if (this.note != null) {
            int idx = this.note.indexOf("maxD=");
            if (idx >= 0) {
                int end = this.note.indexOf(';', idx);
                // With no ';' after the key, the token runs to the end of the note.
                String tok = end > idx ? this.note.substring(idx + 5, end) : this.note.substring(idx + 5);
                try {
                    fallbackMax = Double.parseDouble(tok.trim());
                } catch (Throwable ignored) {
                }
            }
        }
        // The ray distance is floored at 1.0 so the openness division never divides by zero:
        // distance 0.4 gives probeMax 1.0, and distance 12 gives 12.
        final double probeMax = fallbackMax > 0.0D ? fallbackMax : Math.max(1.0D, maxProbeDistance);

        double horizontalOpenSum = 0.0D;
        double verticalOpenSum = 0.0D;
        int horizontalCount = 0;
        int verticalCount = 0;
        // Starting at probeMax means that with no solid probe, nearestSolidDistance reports the
        // full probe range.
        double nearestSolid = probeMax;
        Vector dominant = new Vector(0, 0, 0);

        if (this.hits != null && !this.hits.isEmpty()) {
            for (RayHit sample : this.hits) {
                Object target = sample.target;
                if (!(target instanceof String)) continue;
                String label = (String) target;
                if (!label.startsWith("PROBE_")) continue;

                // Clamping keeps openness in [0,1]: with probeMax 16, a hit at 4 gives 0.75, and a
                // hit at 16 or farther gives 0.0.
                final double hitDistance = Math.max(0.0D, Math.min(probeMax, sample.distance));
                final double openness = 1.0D - (hitDistance / probeMax);

                // Any label containing Y, such as PROBE_+Y, counts as vertical; every other probe
                // label counts as horizontal.
                if (label.contains("Y")) {
                    verticalOpenSum += openness;
                    verticalCount++;
                } else {
                    horizontalOpenSum += openness;
                    horizontalCount++;
                }
                // A direction is added only when a solid probe beats the nearest distance so far,
                // in list order. For example, -X at 5 then +Z at 3 gives (-1,0,1), but +Z at 3
                // then -X at 5 gives (0,0,1).
                if (sample.materialClass == RayHit.MaterialClass.SOLID && hitDistance < nearestSolid) {
                    nearestSolid = hitDistance;
                    if (label.endsWith("+X")) dominant = dominant.add(new Vector(1, 0, 0));
                    else if (label.endsWith("-X")) dominant = dominant.add(new Vector(-1, 0, 0));
                    else if (label.endsWith("+Y")) dominant = dominant.add(new Vector(0, 1, 0));
                    else if (label.endsWith("-Y")) dominant = dominant.add(new Vector(0, -1, 0));
                    else if (label.endsWith("+Z")) dominant = dominant.add(new Vector(0, 0, 1));
                    else if (label.endsWith("-Z")) dominant = dominant.add(new Vector(0, 0, -1));
                }
            }
        }

        // A group with no probes averages to 0.0 rather than dividing by zero.
        final double horizontalOpennessRaw = horizontalCount == 0 ? 0.0D : horizontalOpenSum / horizontalCount;
        final double verticalOpennessRaw = verticalCount == 0 ? 0.0D : verticalOpenSum / verticalCount;
        final double totalOpenness = (horizontalOpennessRaw + verticalOpennessRaw) * 0.5D;

        // enclosureScore is the mean of the two raw averages, so 0.75 and 0.25 give 0.5. The two
        // openness fields store the complement, 1 minus the raw average, so a horizontal average
        // of 0.75 becomes 0.25.
        this.enclosureScore = Math.max(0.0D, Math.min(1.0D, totalOpenness));
        this.verticalOpenness = 1.0D - Math.max(0.0D, Math.min(1.0D, verticalOpennessRaw));
        this.horizontalOpenness = 1.0D - Math.max(0.0D, Math.min(1.0D, horizontalOpennessRaw));
        this.nearestSolidDistance = Math.max(0.0D, nearestSolid);
        this.dominantBlockDirection = dominant;
    }

    public boolean hasHits() {
        return !hits.isEmpty();
    }

    /** Conveniencia: primer hit si existe, sino null. */
    @Nullable
    public RayHit firstHit() {
        return hits.isEmpty() ? null : hits.get(0);
    }
}
