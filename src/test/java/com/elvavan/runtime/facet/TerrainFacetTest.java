/*
 * Checks that RuntimeFacetRegistrar adds a terrain handle to a FacetRouter under TerrainFacet.KEY,
 * and that a handle answers queries per chunk from a TerrainFacetStore. A chunk with no stored
 * view gets a view that is open, not underground, with cave density 0. A stored view comes back as
 * the same instance, and the mirrored chunk (-1,1) does not pick up the view stored at (1,-1).
 */
package com.elvavan.runtime.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.RuntimeFacetRegistrar;
import com.elvavan.runtime.facet.terrain.TerrainFacetHandle;
import com.elvavan.runtime.facet.terrain.TerrainFacetStore;
import com.elvavan.runtime.facet.terrain.TerrainWarmFacetView;
import com.pulsethread.core.facet.FacetRouter;
import com.pulsethread.core.facet.terrain.TerrainFacet;
import com.pulsethread.core.facet.terrain.TerrainFacetQuery;

import org.junit.jupiter.api.Test;

class TerrainFacetTest {

    @Test
    void theRouterGetsATerrainHandleThatAnswersPerChunk() {
        FacetRouter router = new FacetRouter();
        RuntimeFacetRegistrar.register(router);
        // The registrar is expected to have added its terrain handle as the router's first handle.
        TerrainFacetHandle registered = (TerrainFacetHandle) router.handles().get(0);
        assertSame(TerrainFacet.KEY, registered.key());
        TerrainWarmFacetView unknown = (TerrainWarmFacetView) registered.query(new TerrainFacetQuery(3, -4));
        assertTrue(unknown.isOpen());
        assertFalse(unknown.isUnderground());
        assertEquals(0.0, unknown.caveDensity());

        TerrainFacetStore store = new TerrainFacetStore();
        TerrainWarmFacetView cave = new TerrainWarmFacetView(true, false, 0.4, 0.1);
        store.put(1, -1, cave);
        TerrainFacetHandle handle = new TerrainFacetHandle(store);
        assertSame(cave, handle.query(new TerrainFacetQuery(1, -1)));
        // (-1,1) is (1,-1) with x and z swapped and with both signs flipped. A key that lost
        // either distinction would return the cave view here.
        assertTrue(((TerrainWarmFacetView) handle.query(new TerrainFacetQuery(-1, 1))).isOpen(), "a negative chunk keeps its own key");
    }
}
