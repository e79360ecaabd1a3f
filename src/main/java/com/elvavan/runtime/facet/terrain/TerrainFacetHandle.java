/*
 * Answers terrain facet queries by passing the query's chunk coordinates to a TerrainFacetStore
 * and returning that chunk's view. The handle reports TerrainFacet.KEY as its key. Chunks that
 * were never stored yield the store's default view.
 */
package com.elvavan.runtime.facet.terrain;

import com.pulsethread.core.facet.FacetHandle;
import com.pulsethread.core.facet.FacetKey;
import com.pulsethread.core.facet.terrain.TerrainFacet;
import com.pulsethread.core.facet.terrain.TerrainFacetQuery;
import com.pulsethread.core.facet.terrain.TerrainFacetView;

public final class TerrainFacetHandle implements FacetHandle<TerrainFacetQuery, TerrainFacetView> {
    private final TerrainFacetStore store;

    public TerrainFacetHandle(TerrainFacetStore store) {
        this.store = store;
    }

    public FacetKey key() {
        return TerrainFacet.KEY;
    }

    @Override
    public TerrainFacetView query(TerrainFacetQuery query) {
        return store.viewFor(query.chunkX(), query.chunkZ());
    }
}
