// Part of the PulseThreadCore replacement: what a terrain query answers.
package com.pulsethread.core.facet.terrain;

public interface TerrainFacetView {
}
