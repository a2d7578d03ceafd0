/*
 * Checks that the tunnel engine rejects a config with a malformed private key without coming up,
 * and that a config built by WireGuardHelper keeps it up until stop.
 */
package com.ralsara.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WgEngineTest {

  @Test
  public void malformedConfigThrowsAndWellFormedOneIsUpUntilStop() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    WgEngine engine = WgEngine.get(app);
    // The private key can't be parsed, so start must throw and the engine must stay down.
    assertThrows(Exception.class, () -> engine.start("[Interface]\nPrivateKey = not-a-key\n"));
    assertFalse(engine.isUp());

    // The fields are named as the portal's connect reply names them, so this is the config a
    // connect produces.
    String conf = WireGuardHelper.buildConfig(new JSONObject()
        .put("clientPrivateKey", "Q44OEpS5XyORie5/htC/pPb4X7Ryonpk3LWYxQ4N6yz=")
        .put("assignedIp", "10.8.0.2")
        .put("serverPublicKey", "US/WwIRTr3fPw64UbZO/Bvxomvm5HRdxvSCDyiZzan0=")
        .put("serverEndpoint", "los.vpn.example:51820"));
    engine.start(conf);
    assertTrue(engine.isUp());
    engine.stop();
    assertFalse(engine.isUp());
  }
}
