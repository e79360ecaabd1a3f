// Part of the PulseThreadCore replacement: the core's ray profiles, named as ElvaVan's RayProfile.
package com.pulsethread.api.ray;

public enum PulseRayProfile {
    GENERIC,
    SOUND,
    SOUND_REFLECTIVE,
    AI_VISIBILITY,
    COMBAT_OCCLUSION
}
