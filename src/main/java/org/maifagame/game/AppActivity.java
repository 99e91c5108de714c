/*
 * Launch Activity that forwards its creation and each lifecycle step to EDHelper, always after the
 * framework's own handling through super.
 */
package org.maifagame.game;

import android.app.Activity;
import android.os.Bundle;

import com.brasafen.plugin.eddakings.EDHelper;

/** The game's start Activity: it hands itself to EDHelper, which the game's Lua calls. */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this Activity as both arguments; EDHelper's later calls rely on this having run.
        EDHelper.init(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EDHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EDHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EDHelper.onDestroy();
    }
}
