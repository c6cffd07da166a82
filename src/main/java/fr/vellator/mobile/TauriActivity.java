/*
 * Extends WryActivity so that, after each superclass lifecycle callback (new intent, configuration
 * change, resume, pause, stop, restart and destroy), the event is passed to the object in field b
 * of every PluginHandle among PluginManager.d's values. onCreate calls PluginManager.c with the
 * activity once the superclass is created. onDestroy also removes the activity from
 * PluginManager.b and replaces PluginManager.c when it pointed at this activity.
 */
package fr.vellator.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

public abstract class TauriActivity extends WryActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PluginManager.c(this);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Each value is cast to PluginHandle, so a value of another type would throw
    // ClassCastException and stop the remaining dispatch.
    for (Object plugin : PluginManager.d.values()) {
      ((PluginHandle) plugin).b.onNewIntent(intent);
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    for (Object plugin : PluginManager.d.values()) {
      ((PluginHandle) plugin).b.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    for (Object plugin : PluginManager.d.values()) {
      ((PluginHandle) plugin).b.triggerOnResume$tauri_android_release(this);
    }
  }

  @Override
  public final void onPause() {
    super.onPause();

    for (Object plugin : PluginManager.d.values()) {
      ((PluginHandle) plugin).b.triggerOnPause$tauri_android_release(this);
    }
  }

  @Override
  public final void onStop() {
    super.onStop();

    for (Object plugin : PluginManager.d.values()) {
      ((PluginHandle) plugin).b.triggerOnStop$tauri_android_release(this);
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();

    for (Object plugin : PluginManager.d.values()) {
      ((PluginHandle) plugin).b.triggerOnRestart$tauri_android_release(this);
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();

    for (Object plugin : PluginManager.d.values()) {
      ((PluginHandle) plugin).b.triggerOnDestroy$tauri_android_release(this);
    }

    LinkedHashMap activities = PluginManager.b;
    activities.remove(this);
    // Objects.equals allows PluginManager.c to be null; the replacement is cast to
    // ComponentActivity and is null once the map is empty.
    if (Objects.equals(PluginManager.c, this)) {
      // l'activité courante passe à la première encore enregistrée
      Iterator iterator = activities.keySet().iterator();
      PluginManager.c = iterator.hasNext() ? (ComponentActivity) iterator.next() : null;
    }
  }

  @Override
  public final boolean isFeatureEnabled() {
    return false;
  }

  public final PluginManager getPluginManager() {
    // Returns the static PluginManager.a, so every activity gets the same value.
    return PluginManager.a;
  }
}
