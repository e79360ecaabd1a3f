/*
 * The codec sends these by ordinal, so reordering constants changes their wire meaning.
 */
package com.elvavan.runtime.sis;

public enum SISRayProfile {
    GENERIC,
    AI_VISIBILITY,
    COMBAT,
    INTERACTION
}
