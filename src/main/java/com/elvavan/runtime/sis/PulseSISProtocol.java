package com.elvavan.runtime.sis;

/**
 * Server-side peer constants for the embedded SIS bridge.
 *
 * <p>The plugin-message channel names use the SIS mod namespace.
 */
public final class PulseSISProtocol {

    public static final String MOD_ID = "pulsethread_sis";

    public static final int PROTOCOL_VERSION = 1;

    public static final String HELLO_S2C = MOD_ID + ":hello_s2c";
    public static final String HELLO_C2S = MOD_ID + ":hello_c2s";

    public static final String RAY_REQUEST_S2C = MOD_ID + ":ray_request_s2c";
    public static final String RAY_RESPONSE_C2S = MOD_ID + ":ray_response_c2s";

    /** Capability: supports raytrace responses. */
    public static final int CAP_RAYTRACE = 1;

    /** Capability: client-side caching. */
    @SuppressWarnings("unused")
    public static final int CAP_CLIENT_CACHE = 1 << 1;

    private PulseSISProtocol() {}
}
