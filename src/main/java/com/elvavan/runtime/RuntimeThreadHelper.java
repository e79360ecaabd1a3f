/*
 * Detects Folia once at class load by probing Bukkit for its region scheduler methods, and answers
 * main-thread checks to match.
 */
package com.elvavan.runtime;

import org.bukkit.Bukkit;

/**
 * Thread helpers that are Folia-safe.
 */
public final class RuntimeThreadHelper {

    private static final boolean FOLIA;

    static {
        boolean folia;
        try {
            // Both methods must exist; if either is missing, the server is treated as non-Folia.
            Bukkit.class.getMethod("getGlobalRegionScheduler");
            Bukkit.class.getMethod("getRegionScheduler");
            folia = true;
        } catch (Throwable ignored) {
            folia = false;
        }
        FOLIA = folia;
    }

    private RuntimeThreadHelper() {}

    /**
     * Paper/Spigot: server primary thread.
     * Folia: global region tick thread.
     */
    public static boolean isMainThread() {
        if (!FOLIA) {
            return Bukkit.isPrimaryThread();
        }

        try {
            Object server = Bukkit.getServer();
            // Reflection avoids a compile-time dependency on Folia's server API; any failure or
            // non-Boolean result reports false, so callers treat the thread as not main.
            Object res = server.getClass().getMethod("isGlobalTickThread").invoke(server);
            return res instanceof Boolean && (Boolean) res;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }
}
