/*
 * Stand-in for the support library's ActionBarActivity (appcompat-v7, served only as an Android
 * archive). It is the platform Activity, which has the action bar itself.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Lacks appcompat's getSupportActionBar.
 */
public class ActionBarActivity extends Activity {
}
