// Part of the PulseThreadCore replacement: the outcome of a traced ray. A result built here is
// freshly computed, so it is never flagged as cached.
package com.pulsethread.api.ray;

import java.util.List;

public final class PulseRayResult {

    public static final PulseRayResult EMPTY =
            new PulseRayResult(false, 0.0, 0.0, 0, List.of(), PulseRayProfile.GENERIC, 0L, null);

    public final boolean complete;
    public final double visibility;
    public final double energy;
    public final int bounces;
    public final List<PulseRayHit> hits;
    public final PulseRayProfile profile;
    public final long computeTime;
    public final String note;
    public final boolean cached = false;

    public PulseRayResult(boolean complete, double visibility, double energy, int bounces, List<PulseRayHit> hits,
                          PulseRayProfile profile, long computeTime, String note) {
        this.complete = complete;
        this.visibility = visibility;
        this.energy = energy;
        this.bounces = bounces;
        this.hits = List.copyOf(hits);
        this.profile = profile;
        this.computeTime = computeTime;
        this.note = note;
    }
}
