/*
 * Drives the main screen: it requires a saved token, loads the server list, account status and
 * VLESS link in the background, and runs an in-app WireGuard tunnel. In WireGuard mode, Connect
 * posts the chosen server id to /vpn/connect and turns the reply into config text with
 * WireGuardHelper. It writes that text to a conf file and a zip, asks Android for VPN permission
 * and then starts WgEngine; tapping again stops the tunnel. Network and tunnel work runs on a new
 * single-thread executor, and results go back through runOnUiThread. The fields currentConf,
 * currentZip, mode and selectedServerId are shared by the click handlers and the background tasks,
 * and updateModeUi derives button state from them and from WgEngine.isUp.
 */
package com.ralsara.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server list, in-app WireGuard tunnel and VLESS link.
 */
public class DashboardActivity extends AppCompatActivity {

  private Spinner serverSpinner;
  private TextView connStatus;
  private TextView configBox;
  private Button btnConnect;
  private Button btnWireGuard;
  private Button btnVless;
  private Button btnDownloadZip;
  private Button btnImportWg;
  private Button btnConnectWg;

  /**
   * Kept in the same order as the spinner's name list, both built in one loop, so spinner position
   * i maps to servers.get(i).
   */
  private List<JSONObject> servers = new ArrayList<>();
  /**
   * Either "wireguard" or "vless"; it decides what Connect does and which text configBox shows.
   */
  private String mode = "wireguard";
  private String vlessUrl = "";
  private boolean connected = false;
  /**
   * -1 means no server; in WireGuard mode Connect is enabled only when this is above 0 or the
   * tunnel is up.
   */
  private int selectedServerId = -1;

  /**
   * Stays empty until a successful /vpn/connect; copy, zip and tunnel start all check for
   * emptiness first.
   */
  private String currentConf = "";
  private File currentConfFile;
  private File currentZip;
  /**
   * Request code sent with the VPN consent intent and matched again in onActivityResult.
   */
  private static final int REQ_VPN = 4101;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a token the user goes to login, and finish keeps the dashboard off the back stack;
    // the return skips all view lookups.
    if (ApiClient.getToken(this) == null) {
      startActivity(new Intent(this, LoginActivity.class));
      finish();
      return;
    }
    setContentView(R.layout.activity_dashboard);

    serverSpinner = findViewById(R.id.serverSpinner);
    connStatus = findViewById(R.id.connStatus);
    configBox = findViewById(R.id.configBox);
    btnConnect = findViewById(R.id.btnConnect);
    btnWireGuard = findViewById(R.id.btnWireGuard);
    btnVless = findViewById(R.id.btnVless);
    btnDownloadZip = findViewById(R.id.btnDownloadZip);
    btnImportWg = findViewById(R.id.btnImportWg);
    btnConnectWg = findViewById(R.id.btnConnectWg);

    serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
        if (i >= 0 && i < servers.size()) {
          // A server with no "id" gives -1, which leaves Connect disabled in WireGuard mode.
          selectedServerId = servers.get(i).optInt("id", -1);
          updateModeUi();
        }
      }
      public void onNothingSelected(AdapterView<?> p) {}
    });

    btnWireGuard.setOnClickListener(v -> {
      mode = "wireguard";
      updateModeUi();
      showWireGuardInfo();
    });
    btnVless.setOnClickListener(v -> {
      mode = "vless";
      updateModeUi();
      showVlessInfo();
    });

    btnConnect.setOnClickListener(v -> {
      if ("vless".equals(mode)) {
        showVlessInfo();
        return;
      }
      // Toggles on the engine's live state, not on the connected field, so a tunnel started
      // earlier can still be stopped.
      if (WgEngine.get(this).isUp()) disconnectTunnel();
      else fetchConfigThenConnect();
    });
    btnDownloadZip.setOnClickListener(v -> downloadZip());
    btnImportWg.setOnClickListener(v -> importToWireGuard());
    btnConnectWg.setOnClickListener(v -> WireGuardHelper.connectTunnel(this));

    findViewById(R.id.btnCopy).setOnClickListener(v -> {
      if (currentConf.isEmpty()) return;
      ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      cb.setPrimaryClip(ClipData.newPlainText("config", currentConf));
      Toast.makeText(this, "Copied!", Toast.LENGTH_SHORT).show();
    });

    View logout = findViewById(R.id.btnLogout);
    logout.setOnClickListener(v -> {
      // Stops the tunnel before the token is cleared; errors are ignored so logout always
      // completes.
      try { if (WgEngine.get(this).isUp()) WgEngine.get(this).stop(); } catch (Exception ignored) {}
      ApiClient.clearToken(this);
      startActivity(new Intent(this, LoginActivity.class));
      finish();
    });
    // Long press opens the plans page, and returning true consumes the press so the logout click
    // does not also run.
    logout.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        ApiClient.openPlansPage(DashboardActivity.this);
        return true;
      }
    });

    loadData();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The tunnel may change state while the screen is away, so the buttons are recomputed on every
    // resume.
    updateModeUi();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQ_VPN) {
      // On refusal only a toast shows; onResume runs afterwards and updateModeUi re-enables
      // Connect.
      if (resultCode == RESULT_OK) startInAppTunnel();
      else Toast.makeText(this, "VPN permission is required to connect", Toast.LENGTH_LONG).show();
    }
  }

  private void updateModeUi() {
    btnWireGuard.setBackgroundColor(mode.equals("wireguard") ? 0xFF22C55E : 0xFF334155);
    btnVless.setBackgroundColor(mode.equals("vless") ? 0xFF22C55E : 0xFF334155);

    boolean up = WgEngine.get(this).isUp();
    if (mode.equals("wireguard")) {
      btnConnect.setText(up ? "Disconnect" : "Connect");
      btnConnect.setBackgroundColor(up ? 0xFFEF4444 : 0xFF22C55E);
      // Example: no server (-1) with the tunnel down disables Connect, while an active tunnel
      // keeps it enabled so it can be stopped.
      btnConnect.setEnabled(selectedServerId > 0 || up);
    } else {
      btnConnect.setText("Show VLESS Link");
      btnConnect.setBackgroundColor(0xFF22C55E);
      btnConnect.setEnabled(true);
    }

    // Only the connected text is set here; otherwise the status text from the last caller stays.
    if (up) {
      connStatus.setText("Status: Connected (WireGuard inside Afri-VPN)");
    }
  }

  private void loadData() {
    // A fresh executor per load; shutdown right after execute lets the queued task finish and then
    // the thread ends.
    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      try {
        Response sr = ApiClient.get(this, "/vpn/servers");
        JSONArray arr = new JSONArray(sr.body().string());
        servers.clear();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
          JSONObject s = arr.getJSONObject(i);
          servers.add(s);
          // getString throws when "name" or "country" is missing, which aborts the whole load into
          // the error toast.
          names.add(s.getString("name") + " (" + s.getString("country") + ")");
        }
        Response st = ApiClient.get(this, "/vpn/status");
        // This server-side flag only picks the idle status text; tunnel state comes from WgEngine.
        connected = new JSONObject(st.body().string()).optBoolean("connected", false);
        Response vl = ApiClient.get(this, "/vpn/vless");
        vlessUrl = new JSONObject(vl.body().string()).optString("url", "");

        // Defaults to the first server, matching the spinner's initial position 0.
        if (servers.size() > 0) selectedServerId = servers.get(0).getInt("id");

        runOnUiThread(() -> {
          ArrayAdapter<String> ad = new ArrayAdapter<>(this,
              android.R.layout.simple_spinner_dropdown_item, names);
          serverSpinner.setAdapter(ad);
          // Keeps the connected message when a tunnel is already running.
          if (!WgEngine.get(this).isUp())
            connStatus.setText(connected ? "Status: Ready — tap Connect" : "Status: Not connected");
          updateModeUi();
          if (mode.equals("wireguard")) showWireGuardInfo(); else showVlessInfo();
        });
      } catch (Exception e) {
        runOnUiThread(() -> Toast.makeText(this,
            "Load error: " + e.getMessage(), Toast.LENGTH_LONG).show());
      }
    });
    worker.shutdown();
  }

  private void fetchConfigThenConnect() {
    if (selectedServerId <= 0) {
      Toast.makeText(this, "Select a server", Toast.LENGTH_SHORT).show();
      return;
    }
    // Disabled so a second request cannot start while this one runs; the error paths and
    // updateModeUi enable it again.
    btnConnect.setEnabled(false);
    connStatus.setText("Status: Getting config...");

    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("serverId", selectedServerId);
        Response resp = ApiClient.post(this, "/vpn/connect", body);
        String respText = resp.body().string();

        // The error body must be JSON; if it is not, the constructor throws and the outer catch
        // shows "Error:" instead.
        if (!resp.isSuccessful()) {
          JSONObject err = new JSONObject(respText);
          runOnUiThread(() -> {
            btnConnect.setEnabled(true);
            Toast.makeText(this, err.optString("error", "Failed"), Toast.LENGTH_LONG).show();
          });
          return;
        }

        JSONObject json = new JSONObject(respText);
        // currentConf is set before the files are written, so a failure in writeConf or writeZip
        // still leaves the new text here.
        currentConf = WireGuardHelper.buildConfig(json);
        currentConfFile = WireGuardHelper.writeConf(this, currentConf);
        currentZip = WireGuardHelper.writeZip(this, currentConf);
        connected = true;

        runOnUiThread(() -> {
          configBox.setText(currentConf);
          // Runs on the UI thread because the permission step may launch a system activity.
          requestVpnPermission();
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          btnConnect.setEnabled(true);
          Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        });
      }
    });
    worker.shutdown();
  }

  private void requestVpnPermission() {
    // prepare returns null when consent is already granted; otherwise it returns the consent
    // intent to launch.
    Intent prep = VpnService.prepare(this);
    if (prep != null) {
      startActivityForResult(prep, REQ_VPN);
    } else {
      startInAppTunnel();
    }
  }

  /** In-app WireGuard tunnel. No external WireGuard app. */
  private void startInAppTunnel() {
    if (currentConf.isEmpty()) {
      btnConnect.setEnabled(true);
      Toast.makeText(this, "No config yet", Toast.LENGTH_SHORT).show();
      return;
    }
    connStatus.setText("Status: Connecting...");
    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      try {
        // Parsing and bringing up the backend happen off the UI thread; any exception goes to the
        // failure branch.
        WgEngine.get(this).start(currentConf);
        runOnUiThread(() -> {
          connStatus.setText("Status: Connected (WireGuard inside Afri-VPN)");
          Toast.makeText(this, "VPN connected", Toast.LENGTH_SHORT).show();
          updateModeUi();
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          connStatus.setText("Status: Connect failed");
          btnConnect.setEnabled(true);
          Toast.makeText(this, "Connect failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
          updateModeUi();
        });
      }
    });
    worker.shutdown();
  }

  private void disconnectTunnel() {
    btnConnect.setEnabled(false);
    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      // Stop errors are ignored and the status says disconnected; updateModeUi then reads the real
      // engine state.
      try { WgEngine.get(this).stop(); } catch (Exception ignored) {}
      runOnUiThread(() -> {
        connStatus.setText("Status: Disconnected");
        Toast.makeText(this, "VPN disconnected", Toast.LENGTH_SHORT).show();
        updateModeUi();
      });
    });
    worker.shutdown();
  }

  private void downloadZip() {
    // Writes the zip on demand when a config exists but no zip has been made yet.
    if (currentZip == null && !currentConf.isEmpty()) {
      try {
        currentZip = WireGuardHelper.writeZip(this, currentConf);
      } catch (Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        return;
      }
    }
    // Nothing has been fetched yet, so the tap does nothing.
    if (currentZip == null) return;
    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      try {
        WireGuardHelper.copyToDownloads(this, currentZip);
        runOnUiThread(() -> Toast.makeText(this,
            "Saved to Downloads", Toast.LENGTH_LONG).show());
      } catch (Exception e) {
        runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
      }
    });
    worker.shutdown();
  }

  private void importToWireGuard() {
    // Same on-demand step as downloadZip, but it also rewrites the conf file before the import.
    if (currentZip == null && !currentConf.isEmpty()) {
      try {
        currentConfFile = WireGuardHelper.writeConf(this, currentConf);
        currentZip = WireGuardHelper.writeZip(this, currentConf);
      } catch (Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        return;
      }
    }
    if (currentZip != null) WireGuardHelper.importZipToWireGuard(this, currentZip);
  }

  private void showWireGuardInfo() {
    // The message depends on the engine's live state, not on the mode.
    if (WgEngine.get(this).isUp()) {
      configBox.setText("VPN is on inside Afri-VPN. Tap Disconnect to stop.");
      return;
    }
    configBox.setText("Select a server and tap Connect.\n"
        + "Android will ask once to allow Afri-VPN as a VPN.\n"
        + "No extra WireGuard app is required.");
  }

  private void showVlessInfo() {
    // Shows the loading text whenever the URL is empty, including when the server returned no
    // "url".
    configBox.setText(vlessUrl.isEmpty() ? "Loading VLESS..."
        : "VLESS URL (copy to v2rayNG/Nekobox):\n\n" + vlessUrl);
  }
}
