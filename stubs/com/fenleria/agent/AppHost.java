/*
 * The app's host here, standing in for a device: Robolectric launches MainActivity, the app's
 * start, beside the stand-in management server, and the screen is used as a user would use it:
 * it shows the status, imports the server's enrollment file as the chosen document, then sends a
 * heartbeat. Run: mvn -q test -Dtest=AppHost
 */
package com.fenleria.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (ManagementServerStandIn server = new ManagementServerStandIn()) {
            MainActivity screen = Robolectric.setupActivity(MainActivity.class);
            System.out.println("Opened:\n" + settle(screen));
            System.out.println("Import enrollment file:\n" + choose(screen, server.enrollmentFile()));
            screen.findViewById(R.id.send_heartbeat).performClick();
            System.out.println("Send heartbeat:\n" + settle(screen));
        }
    }
    /** Waits for the screen's work to finish and returns the status that it shows. */
    static String settle(MainActivity screen) throws Exception {
        MainActivity.WORK.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }
    /** Taps "Import enrollment file" and answers the document picker with the given file. */
    static String choose(MainActivity screen, JSONObject file) throws Exception {
        screen.findViewById(R.id.import_file).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        File document = new File(screen.getCacheDir(), "enrollment.json");
        Files.write(document.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        return settle(screen);
    }
}
