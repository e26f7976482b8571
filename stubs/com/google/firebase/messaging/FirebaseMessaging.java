// Stands in for Firebase Cloud Messaging's client: the app's registration token, made once per
// install and kept in the app's own preferences (no network).
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FirebaseMessaging {
  private static final String PREFS = "com.google.firebase.messaging";

  /** FCM's background thread: token requests and received messages run here, in order. */
  static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Firebase-Messaging");
    t.setDaemon(true);
    return t;
  });

  private final Context app;

  private FirebaseMessaging(Context app) {
    this.app = app;
  }

  /** Throws IllegalStateException when the process has no application to run in. */
  public static FirebaseMessaging getInstance() {
    // Firebase throws here when no FirebaseApp is initialized and returns one shared instance;
    // this stub checks only for a running application and makes a new instance on each call.
    Application app = ActivityThread.currentApplication();
    if (app == null) {
      throw new IllegalStateException("FirebaseApp is not initialized: no application in this process");
    }
    return new FirebaseMessaging(app);
  }

  public Task<String> getToken() {
    TokenTask task = new TokenTask();
    WORKER.execute(() -> {
      try {
        task.finish(token(), null);
      } catch (RuntimeException e) {
        task.finish(null, e);
      }
    });
    return task;
  }

  /** For runs and tests: waits until the work queued on FCM's thread so far has run. */
  public static boolean awaitIdle(long timeoutMs) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    WORKER.execute(done::countDown);
    return done.await(timeoutMs, TimeUnit.MILLISECONDS);
  }

  private String token() {
    synchronized (FirebaseMessaging.class) {
      SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String token = prefs.getString("token", null);
      if (token == null) {
        // Firebase gets the token from its servers; here it is 32 random bytes in URL-safe Base64
        // without padding, so always 43 characters.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        prefs.edit().putString("token", token).commit();
      }
      return token;
    }
  }

  private static final class TokenTask extends Task<String> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<String>> listeners = new ArrayList<>();
    private boolean complete;
    private String result;
    private Exception error;

    synchronized void finish(String result, Exception error) {
      this.result = result;
      this.error = error;
      complete = true;
      for (OnCompleteListener<String> listener : listeners) post(listener);
      listeners.clear();
    }

    private void post(OnCompleteListener<String> listener) {
      main.post(() -> listener.onComplete(this));
    }

    @Override
    public synchronized boolean isSuccessful() {
      return complete && error == null;
    }

    @Override
    public synchronized String getResult() {
      if (!isSuccessful()) throw new IllegalStateException("Task is not successful", error);
      return result;
    }

    @Override
    public synchronized Exception getException() {
      return error;
    }

    @Override
    public synchronized Task<String> addOnCompleteListener(OnCompleteListener<String> listener) {
      if (complete) post(listener);
      else listeners.add(listener);
      return this;
    }
  }
}
