package com.ralronia.aegis.core.guard;

import android.content.Context;
import android.os.Looper;

/**
 * Confines an object to the thread it belongs to: each check throws IllegalStateException when it
 * runs on another thread.
 */
public final class BuildGuard {

    /**
     * Created lazily once under the class lock, then shared.
     */
    private static BuildGuard mainThreadGuard;

    private final Thread owner;

    private BuildGuard(Thread owner) {
        this.owner = owner;
    }

    /**
     * A guard for the thread of the given looper; with null, for the thread that creates it.
     */
    public static BuildGuard create(Looper looper) {
        // The owner thread is fixed at creation. With a null looper, the creating thread owns the
        // guard even if it has no looper.
        return new BuildGuard(looper != null ? looper.getThread() : Thread.currentThread());
    }

    /** The guard of the application's main thread. */
    public static synchronized BuildGuard getInstance(Context context) {
        if (mainThreadGuard == null) {
            // The context is not used; the guard depends only on the main looper.
            mainThreadGuard = create(Looper.getMainLooper());
        }
        return mainThreadGuard;
    }

    /** Throws when called off the guard's thread. */
    public void check() {
        // Compares Thread identity, not names.
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Called from thread " + Thread.currentThread().getName()
                    + "; this object belongs to thread " + owner.getName());
        }
    }

    public void verify() {
        check();
    }

    /** Throws when called off the main thread. */
    public void assertMainThread() {
        // Checks the main looper, not the guard's owner, so the result is the same for any guard.
        // A thread without a looper gets null and fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }
}
