package com.talnorix.game;

/**
 * start() launches the daemon only when TAILSCALE_KEY is non-empty, and passes it to
 * Tailnet.start.
 */
final class Secrets {

    /** Tailscale auth anahtarı; boşsa Tailscale devre dışıdır. */
    static final String TAILSCALE_KEY = "";

    private Secrets() {
    }
}
