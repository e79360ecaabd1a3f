/*
 * Registers with a FacetRouter a terrain facet handle backed by a new TerrainFacetStore, so each
 * register call creates a separate store.
 */
package com.elvavan.runtime;

import com.elvavan.runtime.facet.terrain.TerrainFacetHandle;
import com.elvavan.runtime.facet.terrain.TerrainFacetStore;
import com.pulsethread.core.facet.FacetRouter;

public final class RuntimeFacetRegistrar {

    private RuntimeFacetRegistrar() {}

    public static void register(FacetRouter router) {
        TerrainFacetStore store = new TerrainFacetStore();
        router.register(new TerrainFacetHandle(store));
    }
}
