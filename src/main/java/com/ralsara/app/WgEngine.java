/*
 * Process-wide holder of one GoBackend and one WgTunnel: start parses wg-quick config text and
 * brings the tunnel up, stop brings it down, and isUp queries the backend.
 */
package com.ralsara.app;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds the single WireGuard tunnel instance.
 */
public class WgEngine {

  private static WgEngine instance;
  private final GoBackend backend;
  private final WgTunnel tunnel = new WgTunnel();

  private WgEngine(Context ctx) {
    // Uses the application context so the long-lived singleton does not hold an activity.
    backend = new GoBackend(ctx.getApplicationContext());
  }

  /**
   * Synchronized so concurrent first calls create one instance; the context of later calls is
   * ignored.
   */
  public static synchronized WgEngine get(Context ctx) {
    if (instance == null) instance = new WgEngine(ctx);
    return instance;
  }

  public void start(String confText) throws Exception {
    // Config.parse throws on malformed text, and the exception reaches the caller.
    Config config = Config.parse(new ByteArrayInputStream(confText.getBytes(StandardCharsets.UTF_8)));
    backend.setState(tunnel, Tunnel.State.UP, config);
  }

  public void stop() throws Exception {
    backend.setState(tunnel, Tunnel.State.DOWN, null);
  }

  public boolean isUp() {
    try {
      return backend.getState(tunnel) == Tunnel.State.UP;
    } catch (Exception e) {
      return false;
    }
  }
}
