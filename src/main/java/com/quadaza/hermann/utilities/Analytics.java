package com.quadaza.hermann.utilities;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application: it makes the app's one FirebaseAnalytics from the application context, for the
 * fragments that log their events through getFirebaseAnalytics().
 */
public class Analytics extends Application {

    private static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once, when the application starts. Before that, getFirebaseAnalytics returns null.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }
}
