package com.elvavan.runtime.api;

/**
 * Observer pasivo del ray engine: recibe cada request junto con su resultado.
 */
public interface RayTracingObserver {
    /**
     * Receives each traced request with its result. RayDebugObserver keeps both by reference.
     */
    void onRayTraced(RayRequest request, RayResult result);
}
