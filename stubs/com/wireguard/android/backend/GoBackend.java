/*
 * Stand-in for the WireGuard tunnel library's GoBackend. The real one loads the native wg-go library
 * and drives a kernel tunnel through Android's VpnService, a device this machine lacks. This one only
 * keeps each tunnel's state in memory; the rest of the tunnel library (Config, Tunnel) is the real
 * package, and scripts/android-res.sh keeps the library's own GoBackend off the class path.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
  private final Map<Tunnel, Config> running = new HashMap<>();

  public GoBackend(Context context) {
  }

  public synchronized Tunnel.State getState(Tunnel tunnel) {
    return running.containsKey(tunnel) ? Tunnel.State.UP : Tunnel.State.DOWN;
  }

  public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
    if (state == Tunnel.State.TOGGLE) state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
    if (state == Tunnel.State.UP) {
      if (config == null) throw new IllegalArgumentException("A tunnel needs a config to come up");
      running.put(tunnel, config);
    } else {
      running.remove(tunnel);
    }
    tunnel.onStateChange(state);
    return state;
  }
}
