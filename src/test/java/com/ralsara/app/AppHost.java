package com.ralsara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of running the app under Robolectric: it starts activities as Android would. */
final class AppHost {
  private AppHost() {}

  /** Starts the launcher activity that the manifest names and follows where it hands on to. */
  static Activity launch() {
    Context app = RuntimeEnvironment.getApplication();
    return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
  }

  static Activity start(Intent intent) {
    try {
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
      // As on Android, an activity that finishes in onCreate is not started or resumed.
      if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
      return controller.get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** While the activity has finished, starts the activity it started. */
  static Activity follow(Activity activity) {
    Intent next;
    while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
      activity = start(next);
    }
    return activity;
  }

  /** Runs the main looper, where background requests post their results, until the condition holds. */
  static void waitUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 20_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
