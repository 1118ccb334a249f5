/*
 * Stand-in for Firebase's app registry (Firebase Cloud Messaging needs Google's servers). It plays
 * a build that carries its Firebase configuration: the default app exists from the first call on,
 * made from the application context as Firebase's start-up makes it, one per application.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  static FirebaseApp app;
  public final Context context;

  FirebaseApp(Context context) { this.context = context.getApplicationContext(); }

  public static synchronized List<FirebaseApp> getApps(Context context) {
    if (context != null && (app == null || app.context != context.getApplicationContext())) app = new FirebaseApp(context);
    List<FirebaseApp> apps = new ArrayList<>();
    if (app != null) apps.add(app);
    return apps;
  }
}
