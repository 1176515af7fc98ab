package org.strongswan.android.ui;

import androidx.appcompat.app.AppCompatActivity;

/** The app's single activity: the launcher and the host of every screen. */
public class RookstrideActivity extends AppCompatActivity {
}
