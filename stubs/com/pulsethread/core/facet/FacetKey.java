// Part of the PulseThreadCore replacement: the name a facet is known by.
package com.pulsethread.core.facet;

public record FacetKey(String name) {
}
