/*
 * Covers the login screen under Robolectric against PortalTest's local portal. It checks the
 * empty-field message, sign-in with a wrong and then a right password, registration and a taken
 * email, and how a saved or missing token decides whether the app lands on login or on the
 * dashboard. Tests type into the fields and click, then wait for the status text or for the
 * activity to finish. They use AppHost.follow to reach the activity it handed on to.
 */
package com.ralsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class LoginJobsTest extends PortalTest {

  @Test
  public void launcherOpensLoginAndAsksForBothFields() {
    Activity login = AppHost.launch();
    assertTrue(login instanceof LoginActivity);
    type(login, R.id.email, "someone@ralsara.test");
    click(login, R.id.btnLogin);
    // The status is set right after the click with no waiting, so this check runs before any
    // portal request.
    assertEquals("Enter email and password", text(login, R.id.status));
    shadowOf(Looper.getMainLooper()).idle();
    // After the looper idles, no other screen has been started.
    assertNull(shadowOf(login).getNextStartedActivity());
  }

  @Test
  public void signInShowsPortalErrorForWrongPasswordAndOpensDashboardForRightOne() throws Exception {
    String email = newEmail();
    register(email, "secret");
    Activity login = AppHost.launch();
    submit(login, email, "wrong", R.id.btnLogin);
    // The status stays empty until the portal's answer arrives, so waiting for any text avoids
    // racing it.
    AppHost.waitUntil(() -> !text(login, R.id.status).isEmpty());
    assertEquals("Wrong email or password", text(login, R.id.status));
    assertNull(ApiClient.getToken(app()));

    submit(login, email, "secret", R.id.btnLogin);
    // Success finishes login, and follow then starts the activity it handed on to.
    AppHost.waitUntil(login::isFinishing);
    assertTrue(AppHost.follow(login) instanceof DashboardActivity);
    assertNotNull(ApiClient.getToken(app()));
  }

  @Test
  public void registerOpensDashboardWithNameFromEmailAndRefusesTakenEmail() {
    String email = newEmail();
    Activity login = AppHost.launch();
    submit(login, email, "secret", R.id.btnRegister);
    AppHost.waitUntil(login::isFinishing);
    Activity dashboard = AppHost.follow(login);
    assertTrue(dashboard instanceof DashboardActivity);
    assertNotNull(ApiClient.getToken(app()));
    // The portal names the account in its VLESS link.
    click(dashboard, R.id.btnVless);
    AppHost.waitUntil(() -> text(dashboard, R.id.configBox).endsWith("#" + email.split("@")[0]));

    // Clearing the token makes the next launch land on login again.
    ApiClient.clearToken(app());
    Activity again = AppHost.launch();
    submit(again, email, "other", R.id.btnRegister);
    AppHost.waitUntil(() -> !text(again, R.id.status).isEmpty());
    assertEquals("This email is already registered", text(again, R.id.status));
  }

  @Test
  public void savedTokenSkipsLoginAndDashboardWithoutTokenGoesToLogin() throws Exception {
    ApiClient.saveToken(app(), register(newEmail(), "secret"));
    assertTrue(AppHost.launch() instanceof DashboardActivity);

    ApiClient.clearToken(app());
    // Opening the dashboard directly with no token must hand on to login.
    Activity screen = AppHost.follow(AppHost.start(new Intent(app(), DashboardActivity.class)));
    assertTrue(screen instanceof LoginActivity);
  }

  private static void submit(Activity login, String email, String password, int button) {
    type(login, R.id.email, email);
    type(login, R.id.password, password);
    click(login, button);
  }
}
