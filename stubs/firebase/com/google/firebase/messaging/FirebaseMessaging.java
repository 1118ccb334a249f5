/*
 * Stand-in for Firebase Cloud Messaging's client: one token per install, kept in the app's own
 * preferences, handed to success listeners on the main thread. No message is ever delivered.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.UUID;

public final class FirebaseMessaging {
  final FirebaseApp app;

  FirebaseMessaging(FirebaseApp app) { this.app = app; }

  public static FirebaseMessaging getInstance() {
    List<FirebaseApp> apps = FirebaseApp.getApps(null);
    if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
    return new FirebaseMessaging(apps.get(0));
  }

  /** Tokens are made on request here, so there is nothing to start automatically. */
  public void setAutoInitEnabled(boolean enabled) { }

  public Task<String> getToken() {
    SharedPreferences prefs = app.context.getSharedPreferences("firebase_messaging", 0);
    String token = prefs.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
      prefs.edit().putString("token", token).apply();
    }
    return new Task<>(token);
  }
}
