/*
 * Stand-in for the Unity engine's player activity, which is not rebuilt here. It gives the
 * activity its superclass: the Activity lifecycle, the intent's "unity" extra passed through
 * updateUnityCommandLineArguments as the player's command line, and a plain player view.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateCommandLine(getIntent());
        setContentView(new SurfaceView(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateCommandLine(intent);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    private void updateCommandLine(Intent intent) {
        String commandLine = updateUnityCommandLineArguments(intent == null ? null : intent.getStringExtra("unity"));
        Log.i("Unity", "player command line: \"" + commandLine + "\"");
    }
}
