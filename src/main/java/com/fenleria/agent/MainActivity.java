package com.fenleria.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's start: shows whether this device is enrolled and offers licence enrollment, import of
 * an enrollment file and a heartbeat. Each action runs off the main thread and its outcome, the
 * new state or the error's message, replaces the status text.
 */
public final class MainActivity extends Activity {
    static final int IMPORT = 1;
    /** One worker, shared with HealthJob, so enrollments and heartbeats never overlap. */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private AgentStore store;
    private TextView status;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.main);
        store = new AgentStore(this);
        status = findViewById(R.id.status);
        EditText key = findViewById(R.id.license_key), name = findViewById(R.id.agent_name);
        findViewById(R.id.enroll_license).setOnClickListener(v -> { String k = key.getText().toString(), n = name.getText().toString(); run(() -> store.licenseEnroll(k, n)); });
        findViewById(R.id.import_file).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), IMPORT));
        findViewById(R.id.send_heartbeat).setOnClickListener(v -> run(store::heartbeat));
        run(() -> null);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request != IMPORT || result != RESULT_OK || data == null || data.getData() == null) return;
        run(() -> { try (InputStream in = getContentResolver().openInputStream(data.getData())) { return store.enroll(new JSONObject(new String(AgentStore.read(in, AgentStore.MAX_JSON), StandardCharsets.UTF_8))); } });
    }
    private void run(Callable<Object> action) {
        WORK.execute(() -> {
            String text;
            try { action.call(); text = describe(store.state()); }
            catch (Exception error) { text = error.getMessage() != null ? error.getMessage() : error.toString(); }
            String shown = text; runOnUiThread(() -> status.setText(shown));
        });
    }
    private String describe(JSONObject state) {
        if (state == null || !state.has("device_id")) return getString(R.string.not_enrolled);
        return getString(R.string.status, state.optString("device_id"), state.optString("tenant_id"), state.optString("expires_at"), state.optString("last_heartbeat_at", getString(R.string.never)));
    }
}
