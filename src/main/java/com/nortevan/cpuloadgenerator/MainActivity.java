package com.nortevan.cpuloadgenerator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: starts the three load services, each stopped from its own notification.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, CPULoadGeneratorService7.class));
        startForegroundService(new Intent(this, CPULoadGeneratorService8.class));
        startForegroundService(new Intent(this, CPULoadGeneratorService9.class));
        finish();
    }
}
