// Part of the PulseThreadCore replacement: a handle that answers one kind of facet query.
package com.pulsethread.core.facet;

public interface FacetHandle<Q, V> {
    V query(Q query);
}
