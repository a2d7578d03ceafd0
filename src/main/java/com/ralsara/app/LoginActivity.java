/*
 * Entry screen for sign-in and sign-up. With a saved token it forwards straight to the dashboard.
 * Both buttons call doAuth with their own endpoint. doAuth posts the credentials in the
 * background, saves the returned token and then opens the dashboard.
 */
package com.ralsara.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Skips the form when a token already exists; finish keeps login off the back stack.
    if (ApiClient.getToken(this) != null) {
      startActivity(new Intent(this, DashboardActivity.class));
      finish();
      return;
    }
    setContentView(R.layout.activity_login);

    EditText email = findViewById(R.id.email);
    EditText password = findViewById(R.id.password);
    TextView status = findViewById(R.id.status);

    findViewById(R.id.btnLogin).setOnClickListener(v -> doAuth(email, password, status, "/auth/login", false));
    findViewById(R.id.btnRegister).setOnClickListener(v -> doAuth(email, password, status, "/auth/register", true));
  }

  private void doAuth(EditText email, EditText password, TextView status,
                      String path, boolean register) {
    status.setText("");
    // The email is trimmed but the password is sent exactly as typed.
    String e = email.getText().toString().trim();
    String p = password.getText().toString();
    if (e.isEmpty() || p.isEmpty()) {
      status.setText("Enter email and password");
      return;
    }

    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("email", e);
        body.put("password", p);
        if (register) {
          body.put("name", e.split("@")[0]);
          body.put("acceptAup", true);
        }
        Response resp = ApiClient.post(this, path, body);
        String text = resp.body().string();
        // The body is parsed before the status check, so a non-JSON reply of any status shows as
        // "Network error".
        JSONObject json = new JSONObject(text);

        if (!resp.isSuccessful()) {
          runOnUiThread(() -> status.setText(json.optString("error", "Failed")));
          return;
        }

        String token = json.getString("token");
        // Saved before navigating, so DashboardActivity's token check in onCreate passes.
        ApiClient.saveToken(this, token);
        runOnUiThread(() -> {
          startActivity(new Intent(this, DashboardActivity.class));
          finish();
        });
      } catch (Exception ex) {
        runOnUiThread(() -> status.setText("Network error: " + ex.getMessage()));
      }
    });
    worker.shutdown();
  }
}
