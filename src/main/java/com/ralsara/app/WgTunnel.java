/*
 * Tunnel handle for GoBackend, named by WireGuardHelper.TUNNEL_NAME; it ignores state-change
 * callbacks.
 */
package com.ralsara.app;

import com.wireguard.android.backend.Tunnel;

/** Minimal tunnel for GoBackend. */
public class WgTunnel implements Tunnel {
  @Override
  public String getName() {
    return WireGuardHelper.TUNNEL_NAME;
  }

  @Override
  public void onStateChange(State newState) {
  }
}
