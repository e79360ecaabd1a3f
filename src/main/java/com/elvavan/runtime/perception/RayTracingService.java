/*
 * Gives every tracer one public entry point: trace rejects a null request, delegates to the
 * subclass's doTrace, then hands the request and result to each registered observer before
 * returning the result. Observers sit in a copy-on-write set, so they can be added or removed
 * while a notification loop runs.
 */
package com.elvavan.runtime.perception;

import com.elvavan.runtime.api.RayRequest;
import com.elvavan.runtime.api.RayResult;
import com.elvavan.runtime.api.RayTracingObserver;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tek merkezli ışın izleme servisi.
 */
public abstract class RayTracingService {
    private final Set<RayTracingObserver> observers = new CopyOnWriteArraySet<>();

    public final RayResult trace(RayRequest request) {
        Objects.requireNonNull(request, "request");
        RayResult out = doTrace(request);
        if (!observers.isEmpty()) {
            for (RayTracingObserver o : observers) {
                // An observer's exception is printed and swallowed, so the remaining observers
                // still run and the caller still receives the result.
                try { o.onRayTraced(request, out); } catch (Throwable t) { t.printStackTrace(); }
            }
        }
        return out;
    }

    /** Implementasyon daima bunu override etmeli. */
    protected abstract RayResult doTrace(RayRequest request);

    public final void addObserver(RayTracingObserver observer) {
        if (observer != null) observers.add(observer);
    }

    public final void removeObserver(RayTracingObserver observer) {
        if (observer != null) observers.remove(observer);
    }

    public final boolean hasObservers() { return !observers.isEmpty(); }
}
