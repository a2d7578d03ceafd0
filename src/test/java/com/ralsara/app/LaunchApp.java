package com.ralsara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric, as the host, starts the launcher activity against the portal that
 * -Dralsara.api.base names, and this prints what the screen it lands on shows (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test
  public void start() {
    Activity screen = AppHost.launch();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Screen: " + screen.getClass().getSimpleName());
    print(screen.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof EditText) {
      System.out.println("  field " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
    } else if (view instanceof Button) {
      System.out.println("  [" + ((Button) view).getText() + "]");
    } else if (view instanceof TextView && ((TextView) view).length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
