/*
 * Stand-in for Firebase Analytics, which no registry here serves. It only lets MainActivity
 * start: getInstance returns an instance that sends and records nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
