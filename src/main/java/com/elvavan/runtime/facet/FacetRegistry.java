/*
 * Accepts facet handles, each registered under its facet key.
 */
package com.elvavan.runtime.facet;

import com.pulsethread.core.facet.FacetHandle;
import com.pulsethread.core.facet.FacetKey;

public interface FacetRegistry {
    void register(FacetKey key, FacetHandle<?, ?> handle);
}
