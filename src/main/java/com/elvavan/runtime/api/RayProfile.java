package com.elvavan.runtime.api;

/**
 * Perfil de trabajo del ray engine.
 *
 * <p>Un perfil describe qué quiere saber el consumidor del rayo.</p>
 *
 * <ul>
 *   <li>{@link #GENERIC}            — rayo neutro, sin interpretación particular.</li>
 *   <li>{@link #SOUND}              — propagación de sonido.</li>
 *   <li>{@link #SOUND_REFLECTIVE}   — sonido con rebotes.</li>
 *   <li>{@link #AI_VISIBILITY}      — visibilidad de un target por IA.</li>
 *   <li>{@link #COMBAT_OCCLUSION}   — oclusión en combate.</li>
 * </ul>
 */
public enum RayProfile {
    /**
     * Only labels the request. RayResult falls back to GENERIC when it is given a null profile.
     */
    GENERIC,
    SOUND,
    SOUND_REFLECTIVE,
    AI_VISIBILITY,
    COMBAT_OCCLUSION
}
