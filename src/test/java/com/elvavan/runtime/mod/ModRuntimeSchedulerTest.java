/*
 * Checks ModRuntimeScheduler's staging. It accepts MOD tasks and refuses a write task. It refuses
 * MOD tasks after denyWrites and accepts them again after onWorldUnload. commitWorld must not
 * return before staged work finishes, since the slow task's flag is read right after the call.
 */
package com.elvavan.runtime.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.RuntimeTask;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ModRuntimeSchedulerTest {

    /** A MOD task like RuntimeTaskFactoryMod's, but slow, and saying when it is done. */
    private static RuntimeTask slowModTask(AtomicBoolean done) {
        // The key "mod-mymod" and the payload match the factory's task. execute sleeps 100 ms
        // before setting done, so a commit that did not wait would still see false.
        return new RuntimeTask("mod-mymod", false, "owner", 1, new ModPayload("mymod", "grow", Map.of())) {
            @Override
            public Intent intent() {
                return Intent.MOD;
            }

            @Override
            public void execute() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
                done.set(true);
            }
        };
    }

    @Test
    void runsModTasksOnItsPoolUntilDeniedOrUnloaded() {
        ModRuntimeScheduler scheduler = new ModRuntimeScheduler();
        AtomicBoolean done = new AtomicBoolean();
        assertTrue(scheduler.stage(RuntimeTaskFactoryMod.modTask("mymod", "grow", Map.of(), "owner")));
        assertTrue(scheduler.stage(slowModTask(done)));
        // The mod name is passed as the world key, matching the "mymod" used by denyWrites and
        // onWorldUnload below.
        scheduler.commitWorld("mymod");
        assertTrue(done.get());

        assertFalse(scheduler.stage(RuntimeTask.writeTask("world", () -> {}, "owner", 1)), "not a MOD task");
        scheduler.denyWrites("mymod", "owner");
        assertFalse(scheduler.stage(RuntimeTaskFactoryMod.modTask("mymod", "grow", Map.of(), "owner")));
        // After onWorldUnload, the same owner that was denied can stage again.
        scheduler.onWorldUnload("mymod");
        assertTrue(scheduler.stage(RuntimeTaskFactoryMod.modTask("mymod", "grow", Map.of(), "owner")));
        scheduler.shutdown();
    }
}
