package com.elvavan.runtime.net;

/**
 * SIS protocol constants.
 */
public final class SISProtocol {
    private SISProtocol() {}

    /** Plugin/mod namespace written into plugin channels. */
    public static final String MOD_ID = "pulsethread";

    /** Protocol major version. Client↔server must match exactly. */
    public static final int PROTOCOL_VERSION = 2;

    /** Capability bits advertised during handshake. */
    public static final int CAP_RAYTRACE        = 1 << 0;
    public static final int CAP_CLIENT_CACHE    = 1 << 1;
    public static final int CAP_ACOUSTIC_FRAMES = 1 << 2;
    public static final int CAP_OFFLOAD_TASKS   = 1 << 3;
    public static final int CAP_METRICS         = 1 << 4;

    // ─── Plugin channel identifiers (S2C) ────────────────────────
    /** Server → Client: protocol version. */
    public static final String HELLO_S2C           = MOD_ID + ":hello_s2c";
    /** Server → Client: runtime config (budgets, enabled caps). */
    public static final String SERVER_CONFIG_S2C   = MOD_ID + ":server_config_s2c";
    /** Server → Client: ray request payload. */
    public static final String RAY_REQUEST_S2C     = MOD_ID + ":ray_request_s2c";
    
    // ─── Plugin channel identifiers (C2S) ────────────────────────
    /** Client → Server: protocol version and capabilities advertisement. */
    public static final String HELLO_C2S           = MOD_ID + ":hello_c2s";
    /** Client → Server: ray response payload. */
    public static final String RAY_RESPONSE_C2S    = MOD_ID + ":ray_response_c2s";
}
