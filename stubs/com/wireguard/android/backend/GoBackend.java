/*
 * Tracks tunnel states in a map and notifies tunnels of changes; no traffic flows.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for WireGuard's GoBackend, which needs its native library and a TUN device. It keeps
 * each tunnel's state and reports every change to the tunnel; no packets flow.
 */
public final class GoBackend implements Backend {

    private final Map<String, Tunnel.State> states = new ConcurrentHashMap<>();

    public GoBackend(Context context) { }

    @Override public Set<String> getRunningTunnelNames() { return states.keySet(); }

    @Override public Tunnel.State getState(Tunnel tunnel) {
        return states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
    }

    /**
     * Always empty here; GoBackend reads real counters from its native library.
     */
    @Override public Statistics getStatistics(Tunnel tunnel) { return new Statistics(); }

    @Override public String getVersion() { return "stand-in"; }

    @Override public boolean isAlwaysOn() { return false; }

    @Override public boolean isLockdownEnabled() { return false; }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State old = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = old == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("No configuration for tunnel " + tunnel.getName());
            states.put(tunnel.getName(), state);
        } else {
            states.remove(tunnel.getName());
        }
        if (state != old) tunnel.onStateChange(state);
        return state;
    }
}
