/*
 * Holds final references to a mod id, an action name and a data map, each checked non-null when
 * constructed.
 */
package com.elvavan.runtime.mod;

import java.util.Map;
import java.util.Objects;

public final class ModPayload {
    public final String modId;
    public final String action;
    public final Map<String, Object> data;

    public ModPayload(String modId, String action, Map<String, Object> data) {
        this.modId = Objects.requireNonNull(modId);
        this.action = Objects.requireNonNull(action);
        this.data = Objects.requireNonNull(data);
    }
}
