/*
 * Implementations add their facet handles to the registry they are given.
 */
package com.elvavan.runtime.facet;

public interface WarmFacetProvider {
    void registerFacets(FacetRegistry registry);
}
