/*
 * Drives the dashboard screen under Robolectric against the local portal that PortalTest starts.
 * It covers loading the server list, VLESS and WireGuard connect, VPN consent, disconnect, copy,
 * zip download, handing the config to the WireGuard app, and logout. Most tests start from a newly
 * registered, signed-in dashboard from loadedDashboard and then click buttons. Before asserting on
 * views, cache files, the clipboard, recorded intents or the engine, they wait in
 * AppHost.waitUntil for background requests to post to the main looper. PortalTest's @After stops
 * the tunnel between tests.
 */
package com.ralsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class DashboardJobsTest extends PortalTest {
  /**
   * The exact status text the dashboard shows once the tunnel is up; connect and the consent test
   * both wait for it.
   */
  private static final String CONNECTED = "Status: Connected (WireGuard inside Afri-VPN)";

  @Test
  public void loadListsEveryServerAndNotConnectedStatus() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    // Reads the same servers.json the portal serves, so the expected list follows the file rather
    // than fixed names.
    JSONArray servers = new JSONArray(Files.readString(Path.of("stubs/portal/servers.json")));
    Spinner spinner = dashboard.findViewById(R.id.serverSpinner);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) shown.add((String) spinner.getAdapter().getItem(i));
    List<String> expected = new ArrayList<>();
    for (int i = 0; i < servers.length(); i++) {
      // Each entry is shown as name followed by country in parentheses, so a server named A in
      // country B appears as "A (B)".
      expected.add(servers.getJSONObject(i).getString("name") + " (" + servers.getJSONObject(i).getString("country") + ")");
    }
    assertEquals(expected, shown);
    assertEquals("Status: Not connected", text(dashboard, R.id.connStatus));
    assertTrue(dashboard.findViewById(R.id.btnConnect).isEnabled());
  }

  @Test
  public void tokenThePortalRefusesOpensDashboardWithLoadError() {
    // A token the portal never issued, so the portal answers 401 "Sign in first" to the
    // dashboard's requests while the app still opens the dashboard.
    ApiClient.saveToken(app(), "not-a-token");
    Activity dashboard = AppHost.launch();
    int[] buttons = {R.id.btnConnect, R.id.btnWireGuard, R.id.btnVless, R.id.btnDownloadZip,
        R.id.btnImportWg, R.id.btnConnectWg, R.id.btnCopy, R.id.btnLogout};
    // Every control of the dashboard exists even though loading failed.
    for (int id : buttons) assertTrue(dashboard.findViewById(id) instanceof Button);
    assertTrue(dashboard.findViewById(R.id.serverSpinner) instanceof Spinner);
    assertTrue(dashboard.findViewById(R.id.connStatus) instanceof TextView);
    // Connect stays disabled while no server list has loaded;
    // loadListsEveryServerAndNotConnectedStatus shows it enabled after a load.
    assertFalse(dashboard.findViewById(R.id.btnConnect).isEnabled());
    // String.valueOf turns a missing toast into the text "null", so startsWith can't throw while
    // polling.
    AppHost.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Load error: "));
    click(dashboard, R.id.btnWireGuard);
    // With no server loaded and chosen, WireGuard mode shows a prompt instead of a config.
    assertTrue(text(dashboard, R.id.configBox).startsWith("Select a server and tap Connect."));
  }

  @Test
  public void vlessModeShowsTheAccountsLink() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    click(dashboard, R.id.btnVless);
    assertEquals("Show VLESS Link", text(dashboard, R.id.btnConnect));
    click(dashboard, R.id.btnConnect);
    // Fetches the same account's link straight from the portal, using the saved token, to compare
    // with what the screen shows.
    try (Response response = ApiClient.get(app(), "/vpn/vless")) {
      String url = new JSONObject(response.body().string()).getString("url");
      assertTrue(url.startsWith("vless://"));
      // The link follows a blank line at the very end of the config box.
      assertTrue(text(dashboard, R.id.configBox).endsWith("\n\n" + url));
    }
  }

  @Test
  public void connectToChosenServerWritesConfigAndBringsTunnelUp() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    Spinner spinner = dashboard.findViewById(R.id.serverSpinner);
    // Picks the second server in servers.json, whose endpoint is the one checked below.
    spinner.setSelection(1);
    connect(dashboard);
    String conf = text(dashboard, R.id.configBox);
    assertTrue(conf.contains("Endpoint = los.vpn.example:51820\n"));
    File dir = new File(app().getCacheDir(), "wireguard");
    // The written conf file and the single entry of the zip must both equal the config shown on
    // screen.
    assertEquals(conf, Files.readString(new File(dir, "RalsaRa.conf").toPath()));
    assertEquals(conf, unzipConf(Files.readAllBytes(new File(dir, "ralsara-wireguard.zip").toPath())));
    assertEquals("Disconnect", text(dashboard, R.id.btnConnect));
    // The tunnel must actually be up in the engine, not only reported on screen.
    assertTrue(WgEngine.get(app()).isUp());
  }

  @Test
  public void vpnConsentRefusedLeavesTunnelDownAndGrantedBringsItUp() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    Intent consent = new Intent("android.net.vpn.PREPARE");
    // A non-null prepare result makes VpnService.prepare report that consent is needed, so the
    // dashboard has to launch this intent.
    ShadowVpnService.setPrepareResult(consent);
    click(dashboard, R.id.btnConnect);
    // Declining consent must leave the tunnel down and explain why in a toast.
    answerConsent(dashboard, consent, Activity.RESULT_CANCELED);
    waitForToast("VPN permission is required to connect");
    assertFalse(WgEngine.get(app()).isUp());

    click(dashboard, R.id.btnConnect);
    // The same intent is answered again, this time granted, and only then does the tunnel come up.
    answerConsent(dashboard, consent, Activity.RESULT_OK);
    AppHost.waitUntil(() -> CONNECTED.equals(text(dashboard, R.id.connStatus)));
    assertTrue(WgEngine.get(app()).isUp());
  }

  @Test
  public void serverThePortalDoesNotKnowShowsItsErrorAndReenablesConnect() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    Field chosen = DashboardActivity.class.getDeclaredField("selectedServerId");
    chosen.setAccessible(true);
    // Sets the chosen server directly to an id the portal has no server for, as the expected toast
    // shows, so the connect request is refused with its error text.
    chosen.setInt(dashboard, 99);
    click(dashboard, R.id.btnConnect);
    waitForToast("No server with id 99");
    // Connect is enabled again after the refusal so the user can retry.
    assertTrue(dashboard.findViewById(R.id.btnConnect).isEnabled());
    assertFalse(WgEngine.get(app()).isUp());
  }

  @Test
  public void disconnectBringsTunnelDownAndPortalThenReportsReady() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    connect(dashboard);
    // While connected the same button reads Disconnect, so this second click takes the tunnel
    // down.
    click(dashboard, R.id.btnConnect);
    AppHost.waitUntil(() -> "Status: Disconnected".equals(text(dashboard, R.id.connStatus)));
    assertEquals("Connect", text(dashboard, R.id.btnConnect));
    assertFalse(WgEngine.get(app()).isUp());

    // A new launch with the same token must show the ready status rather than a connected one.
    Activity again = AppHost.launch();
    AppHost.waitUntil(() -> "Status: Ready — tap Connect".equals(text(again, R.id.connStatus)));
  }

  @Test
  public void copyPutsConfigOnClipboardOnlyOnceThereIsOne() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    // Before any config exists, copy leaves the clipboard empty.
    click(dashboard, R.id.btnCopy);
    assertFalse(clipboard.hasPrimaryClip());
    connect(dashboard);
    click(dashboard, R.id.btnCopy);
    assertEquals(text(dashboard, R.id.configBox), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void downloadZipSavesConfigZipThroughMediaStoreDownloads() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    connect(dashboard);
    ShadowContentResolver resolver = shadowOf(dashboard.getContentResolver());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Robolectric numbers a test's first insert 1.
    resolver.registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved);
    click(dashboard, R.id.btnDownloadZip);
    waitForToast("Saved to Downloads");
    assertEquals(text(dashboard, R.id.configBox), unzipConf(saved.toByteArray()));
    // The first insert names the file in Downloads.
    assertEquals("ralsara-wireguard.zip", resolver.getInsertStatements().get(0).getContentValues()
        .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // The later update clears IS_PENDING to 0, which makes the finished file visible to other
    // apps.
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
  }

  @Test
  public void importOpensStoreWithoutWireGuardAndHandsItTheConfOtherwise() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    connect(dashboard);
    click(dashboard, R.id.btnImportWg);
    // Without WireGuard installed, import sends the user to its store page.
    assertEquals("market://details?id=com.wireguard.android",
        shadowOf(dashboard).getNextStartedActivity().getDataString());

    installWireGuard();
    click(dashboard, R.id.btnImportWg);
    Intent view = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("com.wireguard.android", view.getPackage());
    // The conf is handed over through the app's FileProvider, from the wireguard folder in the
    // cache, as a content URI rather than a file path.
    assertEquals("content://com.ralsara.app.fileprovider/wireguard/RalsaRa.conf", view.getDataString());
  }

  @Test
  public void connectWgOpensStoreWithoutWireGuardAndSwitchesTunnelOnOtherwise() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    click(dashboard, R.id.btnConnectWg);
    assertEquals("market://details?id=com.wireguard.android",
        shadowOf(dashboard).getNextStartedActivity().getDataString());

    installWireGuard();
    click(dashboard, R.id.btnConnectWg);
    // The first broadcast the app sends asks WireGuard to bring up the tunnel named RalsaRa.
    Intent up = shadowOf(app()).getBroadcastIntents().get(0);
    assertEquals("com.wireguard.android.action.SET_TUNNEL_UP", up.getAction());
    assertEquals("com.wireguard.android", up.getPackage());
    assertEquals("RalsaRa", up.getStringExtra("tunnel"));
    // After the broadcast, the WireGuard app itself is opened.
    assertEquals("com.wireguard.android",
        shadowOf(dashboard).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void logoutStopsTunnelClearsTokenAndLongPressOpensPlans() throws Exception {
    DashboardActivity dashboard = loadedDashboard();
    String token = ApiClient.getToken(app());
    connect(dashboard);
    // A long press on logout opens the plans page with the current token in the URL fragment.
    dashboard.findViewById(R.id.btnLogout).performLongClick();
    Intent plans = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, plans.getAction());
    assertEquals("https://portal.example/plans.html#token=" + token, plans.getDataString());

    click(dashboard, R.id.btnLogout);
    assertFalse(WgEngine.get(app()).isUp());
    assertNull(ApiClient.getToken(app()));
    // Logout finishes the dashboard after starting login, and follow walks on to it.
    assertTrue(AppHost.follow(dashboard) instanceof LoginActivity);
  }

  private static void answerConsent(Activity dashboard, Intent consent, int result) {
    // Waits until the dashboard has started the consent intent; peek leaves it queued, and
    // filterEquals ignores extras.
    AppHost.waitUntil(() -> consent.filterEquals(shadowOf(dashboard).peekNextStartedActivity()));
    // Delivers the result to the dashboard as if the system consent dialog had returned it.
    shadowOf(dashboard).receiveResult(consent, result, null);
  }

  /** Connect with VPN consent already given. */
  private static void connect(DashboardActivity dashboard) {
    // A null prepare result means consent is already granted, so no consent activity is started.
    ShadowVpnService.setPrepareResult(null);
    click(dashboard, R.id.btnConnect);
    AppHost.waitUntil(() -> CONNECTED.equals(text(dashboard, R.id.connStatus)));
  }

  private static String unzipConf(byte[] zip) throws Exception {
    try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
      // The zip must hold RalsaRa.conf as its first entry, and only that entry is read.
      assertEquals("RalsaRa.conf", in.getNextEntry().getName());
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static void installWireGuard() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.wireguard.android";
    // The installed package plus a MAIN/LAUNCHER activity let the package manager both find
    // WireGuard and resolve a launch intent for it, which the connect-WG test checks at its end.
    shadowOf(app().getPackageManager()).installPackage(info);
    ComponentName main = new ComponentName("com.wireguard.android", "com.wireguard.android.MainActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
  }
}
