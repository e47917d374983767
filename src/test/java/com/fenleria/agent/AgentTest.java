package com.fenleria.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.provider.Settings;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * Forty-six URL-safe Base64 characters (3 + 8 × 5 + 3); it passes the app's format checks, so
     * it serves as a licence key and as a grant token unknown to the server.
     */
    private static final String KEY = "CC-" + "aB3_-".repeat(8) + "xyz";
    private MainActivity screen;

    @Before public void open() throws Exception {
        // Registers the provider named AndroidKeyStore before the activity starts; install skips
        // it when one is already registered, so each JVM adds it once.
        AndroidKeyStoreStandIn.install();
        screen = Robolectric.setupActivity(MainActivity.class);
    }
    private String tap(int button) throws Exception { screen.findViewById(button).performClick(); return AppHost.settle(screen); }

    @Test public void heartbeatBeforeEnrollmentAsksForTheFile() throws Exception {
        // The refresh queued by onCreate shows the not-enrolled text; the failed heartbeat's
        // message then replaces it, since run shows an error's message instead of the state.
        assertEquals("not enrolled", AppHost.settle(screen));
        assertEquals("Import an enrollment file first", tap(R.id.send_heartbeat));
    }

    @Test public void licenceEnrollmentChecksItsInputAndJournalsOnlyTheKeyHash() throws Exception {
        ((EditText) screen.findViewById(R.id.license_key)).setText(KEY);
        assertEquals("Enter a valid license key and agent name", tap(R.id.enroll_license));
        ((EditText) screen.findViewById(R.id.agent_name)).setText("Front desk");
        // Both fields pass the checks and the request fails only on the network, as no server runs
        // in this test; installation.json already records the attempt.
        assertEquals("License server is unavailable; check the network connection", tap(R.id.enroll_license));
        // Read as raw text so that the plain key can be searched for anywhere in the file.
        String saved = new String(Files.readAllBytes(screen.getFileStreamPath("installation.json").toPath()), StandardCharsets.UTF_8);
        JSONObject journal = new JSONObject(saved);
        assertEquals(AgentStore.hash(KEY.getBytes(StandardCharsets.UTF_8)), journal.getString("license_sha256"));
        assertEquals("Front desk", journal.getString("agent_name"));
        assertFalse(saved.contains(KEY));
        // A second failing attempt with the same inputs keeps the first license_request_id, so
        // retries reuse one request id.
        tap(R.id.enroll_license);
        assertEquals(journal.getString("license_request_id"), new AgentStore(screen).state().getString("license_request_id"));
    }

    @Test public void importingTheFileEnrollsOnceAndSchedulesTheHealthJob() throws Exception {
        try (ManagementServerStandIn server = new ManagementServerStandIn()) {
            String status = AppHost.choose(screen, server.enrollmentFile());
            JSONObject saved = new AgentStore(screen).state();
            assertTrue(status.contains(saved.getString("device_id")));
            for (String field : new String[] { "tenant_id", "certificate_pem", "expires_at" }) assertTrue(field, saved.has(field));
            // Once enrolled, the grant secrets from the file are no longer saved.
            assertFalse(saved.has("grant_token") || saved.has("grant_id"));
            JobInfo job = screen.getSystemService(JobScheduler.class).getPendingJob(4721);
            assertEquals(HealthJob.class.getName(), job.getService().getClassName());
            // 900000 ms is 15 minutes, JobScheduler's minimum period; a persisted job survives
            // reboots.
            assertEquals(900000, job.getIntervalMillis());
            assertTrue(job.isPersisted());
            // A second import is refused and keeps the first device_id.
            assertEquals("This app is already enrolled. Existing identity was preserved.", AppHost.choose(screen, server.enrollmentFile()));
            assertEquals(saved.getString("device_id"), new AgentStore(screen).state().getString("device_id"));
        }
    }

    @Test public void refusedGrantsLeaveTheAppUnenrolledAndRetriesKeepTheRequestId() throws Exception {
        try (ManagementServerStandIn server = new ManagementServerStandIn()) {
            // The nine-character token is refused by the app before any request.
            assertEquals("Invalid enrollment grant", AppHost.choose(screen, server.enrollmentFile().put("grant_token", "too-short")));
            // The 46-character key passes that check but is not the server's token, so the server
            // answers 403 with code grant_invalid, and the status names path, status and code.
            assertEquals("Server rejected /agent/challenge (403, grant_invalid)", AppHost.choose(screen, server.enrollmentFile().put("grant_token", KEY)));
            String requestId = new AgentStore(screen).state().getString("request_id");
            AppHost.choose(screen, server.enrollmentFile().put("grant_token", KEY));
            assertEquals(requestId, new AgentStore(screen).state().getString("request_id"));
            // Retrying a grant keeps its request_id; a new grant_id gets a new one.
            AppHost.choose(screen, server.enrollmentFile().put("grant_id", UUID.randomUUID().toString()));
            assertNotEquals(requestId, new AgentStore(screen).state().getString("request_id"));
        }
    }

    @Test public void heartbeatReportsInventoryAndFollowsTheAccessibilitySetting() throws Exception {
        try (ManagementServerStandIn server = new ManagementServerStandIn()) {
            AppHost.choose(screen, server.enrollmentFile());
            String status = tap(R.id.send_heartbeat);
            JSONObject sent = server.heartbeats.get(0);
            assertEquals("0.3.2", sent.getString("agent_version"));
            assertTrue(sent.getJSONObject("inventory").getJSONArray("applications").length() > 0);
            // A fresh Robolectric device has no accessibility service enabled, so remote control
            // is reported off.
            assertFalse(sent.getJSONObject("capabilities").getBoolean("remote_control"));
            assertTrue(status.contains(new AgentStore(screen).state().getString("last_heartbeat_at")));
            // The colon-separated list puts another service first, so ControlService.enabled must
            // look past the first entry and unflatten the short package/.Class form.
            Settings.Secure.putString(screen.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Service:" + new ComponentName(screen, ControlService.class).flattenToShortString());
            tap(R.id.send_heartbeat);
            JSONObject capabilities = server.heartbeats.get(1).getJSONObject("capabilities");
            assertTrue(capabilities.getBoolean("remote_control") && capabilities.getBoolean("remote_input"));
        }
    }

    @Test public void healthJobRetriesOnlyAFailedHeartbeat() throws Exception {
        HealthJob job = Robolectric.setupService(HealthJob.class);
        try (ManagementServerStandIn server = new ManagementServerStandIn()) {
            AppHost.choose(screen, server.enrollmentFile());
            // onStartJob queues the heartbeat on the shared worker and returns true at once; the
            // null params only reach the shadow's jobFinished.
            assertTrue(job.onStartJob(null));
            AppHost.settle(screen);
            assertEquals(1, server.heartbeats.size());
            assertTrue(shadowOf(job).getIsJobFinished());
            assertFalse(shadowOf(job).getIsRescheduleNeeded());
        }
        // The server is closed by now, so this heartbeat fails and the job asks to be rescheduled.
        job.onStartJob(null);
        AppHost.settle(screen);
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test public void readAndOriginEnforceTheirLimits() throws Exception {
        // Exactly MAX_JSON bytes are read whole; one byte more throws IOException.
        assertEquals(AgentStore.MAX_JSON, AgentStore.read(new ByteArrayInputStream(new byte[AgentStore.MAX_JSON]), AgentStore.MAX_JSON).length);
        assertThrows(IOException.class, () -> AgentStore.read(new ByteArrayInputStream(new byte[AgentStore.MAX_JSON + 1]), AgentStore.MAX_JSON));
        // Refused in turn: plain http, user info, a path and a query.
        for (String origin : new String[] { "http://localhost:1", "https://user@localhost", "https://localhost/agent", "https://localhost?a=1" })
            assertThrows(origin, IOException.class, () -> AgentStore.origin(origin));
    }
}
