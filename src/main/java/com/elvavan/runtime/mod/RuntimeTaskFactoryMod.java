/*
 * Builds MOD-intent RuntimeTasks whose payload is the ModPayload itself, the type
 * ModRuntimeScheduler's executeTask checks for. The task's execute() only logs.
 */
package com.elvavan.runtime.mod;

import com.elvavan.runtime.RuntimeTask;

import java.util.Map;
import java.util.Objects;

public final class RuntimeTaskFactoryMod {

    private RuntimeTaskFactoryMod() {}

    public static RuntimeTask modTask(String modId, String action, Map<String, Object> data, String owner, int priority) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(data, "data");

        ModPayload payload = new ModPayload(modId, action, data);

        // The id "mod-" + modId matches the prefix that ModRuntimeScheduler.stage strips to form
        // its key.
        return new RuntimeTask("mod-"+modId, false, owner, priority, payload) {
            @Override
            public Intent intent() {
                return Intent.MOD;
            }

            @Override
            public void execute() {
                System.out.println("[MOD TASK EXECUTE] ModId=" + payload.modId + ", Action=" + payload.action + ", Owner=" + owner);
            }
        };
    }

    /**
     * The same as the full overload, with priority fixed at 1.
     */
    public static RuntimeTask modTask(String modId, String action, Map<String, Object> data, String owner) {
        return modTask(modId, action, data, owner, 1);
    }
}
