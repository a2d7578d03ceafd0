/*
 * Gives the app's portal tests their shared base: one portal for the whole run, a tunnel stop
 * after each test, and small helpers to find, type into, click and read views, register accounts
 * and open a signed-in dashboard.
 */
package com.ralsara.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Path;

import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** Runs the app against the portal stand-in from stubs/, started once and named by ApiClient's setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
  /**
   * Static, so every subclass in the run reuses one portal, and the base property is set only
   * once.
   */
  private static PortalServer portal;
  /**
   * Counter for unique emails, because the portal keeps accounts for the whole run and refuses a
   * repeated email with 409.
   */
  private static int accounts;

  @BeforeClass
  public static void startPortal() throws Exception {
    if (portal != null) return;
    // Port 0 lets the system pick a free port, and base() reports the one chosen.
    portal = new PortalServer(0, Path.of("stubs/portal/servers.json"));
    System.setProperty("ralsara.api.base", portal.base());
  }

  @After
  public void stopTunnel() throws Exception {
    // Stops the tunnel so that a connection from one test can't satisfy the checks of the next.
    WgEngine.get(app()).stop();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static String newEmail() {
    return "user" + (++accounts) + "@ralsara.test";
  }

  /** Registers an account at the portal and returns its token. */
  static String register(String email, String password) throws Exception {
    // acceptAup must be true, since the portal refuses registration without it.
    JSONObject body = new JSONObject().put("email", email).put("password", password).put("acceptAup", true);
    try (Response response = ApiClient.post(app(), "/auth/register", body)) {
      assertTrue(response.isSuccessful());
      return new JSONObject(response.body().string()).getString("token");
    }
  }

  /** Signs a new account in and starts the app, which lands on the dashboard; waits for its load. */
  static DashboardActivity loadedDashboard() throws Exception {
    ApiClient.saveToken(app(), register(newEmail(), "secret"));
    DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
    Spinner spinner = dashboard.findViewById(R.id.serverSpinner);
    // The adapter appears only once the server list has loaded, so its presence marks the load as
    // done.
    AppHost.waitUntil(() -> spinner.getAdapter() != null);
    return dashboard;
  }

  static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static void waitForToast(String text) {
    // Only the latest toast counts, so an earlier match that a newer toast has replaced won't end
    // the wait.
    AppHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }
}
