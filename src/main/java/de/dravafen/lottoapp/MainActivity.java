package de.dravafen.lottoapp;

import android.app.Activity;

/**
 * The app's main screen, which a tapped notification opens with its pagekey.
 */
public class MainActivity extends Activity {
}
