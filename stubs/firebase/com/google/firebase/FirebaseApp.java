/*
 * Stand-in for Firebase's app registry (Firebase Cloud Messaging needs Google's servers). An app
 * exists only once initializeApp is called, as with a build that carries a Firebase configuration;
 * the app itself never calls it, so push stays unconfigured until a test does.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  static final List<FirebaseApp> APPS = new ArrayList<>();
  public final Context context;

  FirebaseApp(Context context) { this.context = context.getApplicationContext(); }

  public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(APPS); }

  public static synchronized FirebaseApp initializeApp(Context context) {
    FirebaseApp app = new FirebaseApp(context);
    APPS.add(app);
    return app;
  }
}
