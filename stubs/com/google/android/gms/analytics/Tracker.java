// Stand-in for com.google.android.gms.analytics.Tracker: sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
