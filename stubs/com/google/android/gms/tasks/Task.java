// Stands in for Google Play services' Task: the pending result of an asynchronous call.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
  public abstract boolean isSuccessful();

  /** The result of a successful task; throws IllegalStateException otherwise. */
  public abstract TResult getResult();

  /** The failure, or null while running or after success. */
  public abstract Exception getException();

  /** The listener runs on the main looper once the task completes (posted at once if it has). */
  public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
