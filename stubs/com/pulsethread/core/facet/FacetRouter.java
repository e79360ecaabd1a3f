// Part of the PulseThreadCore replacement: holds the facet handles that plug-ins register.
package com.pulsethread.core.facet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FacetRouter {

    private final List<FacetHandle<?, ?>> handles = new CopyOnWriteArrayList<>();

    public void register(FacetHandle<?, ?> handle) {
        handles.add(handle);
    }

    public List<FacetHandle<?, ?>> handles() {
        return List.copyOf(handles);
    }
}
