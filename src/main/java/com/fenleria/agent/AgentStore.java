/*
 * Keeps a single installation record as JSON in app-private storage and runs the agent's
 * enrollment and check-ins against a server over TLS 1.3. enroll takes an imported configuration,
 * or licenseEnroll fetches one with a license key and then calls enroll. Either way, the
 * installation EC key is created or reused in the Android keystore, a server challenge is signed,
 * and the issued certificate is stored. heartbeat then reuses the stored record for mutual-TLS
 * posts that carry inventory and capabilities. state, save, enroll and licenseEnroll synchronize
 * on the store instance, and enroll reads and rewrites the record while holding that lock.
 */
package com.fenleria.agent;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentStore {
    /**
     * Sent as agent_version in every heartbeat body.
     */
    static final String VERSION = "0.3.2";
    /**
     * The same alias names the keystore entry and the client-certificate alias offered in tls. A
     * different value would not find an existing key, and the key check in tls would then fail
     * against the stored certificate.
     */
    static final String KEY_ALIAS = "fenleria-installation-v1";
    /**
     * One 1 MiB cap, applied through read to both the state file and every HTTP response body.
     */
    static final int MAX_JSON = 1024 * 1024;
    private final Context context;
    /**
     * Holds the application context rather than the caller's, so the store can outlive the
     * component that created it.
     */
    AgentStore(Context c) { context = c.getApplicationContext(); }
    File file(String name) { return new File(context.getFilesDir(), name); }
    /**
     * Returns null only when no record file exists. A malformed or oversized file throws instead
     * of yielding null.
     */
    synchronized JSONObject state() throws Exception {
        File f = file("installation.json");
        if (!f.exists()) return null;
        AtomicFile a = new AtomicFile(f);
        try (InputStream in = a.openRead()) { return new JSONObject(new String(read(in, MAX_JSON), StandardCharsets.UTF_8)); }
    }
    /**
     * Writes the whole object, with no merge, so callers must pass the complete record. If writing
     * fails, failWrite discards the partial file and the previous record stays readable before the
     * error is rethrown.
     */
    synchronized void save(JSONObject value) throws Exception {
        AtomicFile a = new AtomicFile(file("installation.json"));
        FileOutputStream out = a.startWrite();
        try { out.write(value.toString().getBytes(StandardCharsets.UTF_8)); a.finishWrite(out); }
        catch (Exception error) { a.failWrite(out); throw error; }
    }
    /**
     * The limit is checked before each chunk is appended. For example, 1,044,480 bytes already
     * read plus an 8,192-byte chunk gives 1,052,672, which is over 1,048,576 and throws. A body of
     * exactly the limit is accepted.
     */
    static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192]; int n;
        while ((n = in.read(chunk)) != -1) { if (result.size() + n > limit) throw new IOException("Response exceeds size limit"); result.write(chunk, 0, n); }
        return result.toByteArray();
    }
    /**
     * URL-safe alphabet, no padding and no line breaks. A 91-byte P-256 public key encoding
     * becomes 122 characters.
     */
    static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING); }
    /**
     * Produces 64 lowercase hex digits. Masking each byte to 0..255 gives exactly two digits, for
     * example -1 becomes "ff", and Locale.ROOT keeps the digits independent of the device locale.
     */
    static String hash(byte[] b) throws Exception {
        StringBuilder out = new StringBuilder(); for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) out.append(String.format(Locale.ROOT, "%02x", v & 0xff)); return out.toString();
    }
    static String origin(String raw) throws Exception {
        java.net.URI u = new java.net.URI(raw);
        if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null || (u.getRawPath() != null && !u.getRawPath().isEmpty())) throw new IOException("Enrollment requires an HTTPS origin without path or credentials");
        return raw;
    }
    /**
     * The Android keystore must be loaded with a null parameter before aliases can be queried.
     */
    KeyStore keys() throws Exception { KeyStore k = KeyStore.getInstance("AndroidKeyStore"); k.load(null); return k; }
    /**
     * Reuses the key under KEY_ALIAS when present, so retried enrollments present the same public
     * key. Otherwise it generates a P-256 signing key inside the keystore that allows SHA-256 and
     * raw digests.
     */
    KeyPair installationKey() throws Exception {
        KeyStore k = keys();
        if (k.containsAlias(KEY_ALIAS)) return new KeyPair(k.getCertificate(KEY_ALIAS).getPublicKey(), (PrivateKey) k.getKey(KEY_ALIAS, null));
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE).build());
        return g.generateKeyPair();
    }
    /**
     * Parses only the first certificate in the PEM text.
     */
    X509Certificate cert(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
    /**
     * Every certificate in ca_pem must be currently valid and marked as a CA, or the whole call
     * throws. The first certificate also becomes the second element of the client chain. Passing
     * client as false builds a trust-only context.
     */
    SSLSocketFactory tls(JSONObject config, boolean client) throws Exception {
        X509Certificate ca = cert(config.getString("ca_pem")); ca.checkValidity();
        if (ca.getBasicConstraints() < 0) throw new IOException("Enrollment trust anchor is not a CA");
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType()); trust.load(null); int index = 0;
        for (java.security.cert.Certificate entry : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(config.getString("ca_pem").getBytes(StandardCharsets.US_ASCII)))) {
            X509Certificate anchor = (X509Certificate) entry; anchor.checkValidity();
            if (anchor.getBasicConstraints() < 0) throw new IOException("Invalid CA bundle");
            trust.setCertificateEntry("fenleria-ca-" + index++, anchor);
        }
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); trustFactory.init(trust);
        KeyManager[] keyManagers = null;
        // Enrollment posts pass false, because no certificate exists yet. Only heartbeat passes
        // true.
        if (client) {
            PrivateKey key = (PrivateKey) keys().getKey(KEY_ALIAS, null);
            X509Certificate leaf = cert(config.getString("certificate_pem")); leaf.checkValidity();
            // Refuses to present a certificate whose public key differs from the keystore key,
            // comparing the encoded forms byte for byte.
            if (!java.util.Arrays.equals(leaf.getPublicKey().getEncoded(), keys().getCertificate(KEY_ALIAS).getPublicKey().getEncoded())) throw new IOException("Installation certificate key mismatch");
            // Presents the installation key and its certificate chain for mutual TLS.
            keyManagers = new KeyManager[] { new X509ExtendedKeyManager() {
                // Offers the key only when the server accepts EC client keys. Any other key type
                // list yields null, so no client certificate is sent.
                public String chooseClientAlias(String[] t, java.security.Principal[] i, Socket s) { for (String x : t) if ("EC".equals(x)) return KEY_ALIAS; return null; }
                public String chooseEngineClientAlias(String[] t, java.security.Principal[] i, javax.net.ssl.SSLEngine e) { return chooseClientAlias(t, i, null); }
                public String[] getClientAliases(String t, java.security.Principal[] i) { return "EC".equals(t) ? new String[] { KEY_ALIAS } : null; }
                // The chain sent is the leaf followed by the first CA certificate from ca_pem.
                public X509Certificate[] getCertificateChain(String a) { return KEY_ALIAS.equals(a) ? new X509Certificate[] { leaf, ca } : null; }
                public PrivateKey getPrivateKey(String a) { return KEY_ALIAS.equals(a) ? key : null; }
                // The context is used only as a client, so the server-side lookups return null.
                public String[] getServerAliases(String t, java.security.Principal[] i) { return null; }
                public String chooseServerAlias(String t, java.security.Principal[] i, Socket s) { return null; }
            } };
        }
        // Pins the protocol to TLS 1.3, with the custom trust managers and, when client is true,
        // the custom key manager.
        SSLContext context = SSLContext.getInstance("TLSv1.3"); context.init(keyManagers, trustFactory.getTrustManagers(), new SecureRandom()); return context.getSocketFactory();
    }
    /**
     * A 2xx body that is not a JSON object makes the JSONObject constructor throw.
     */
    JSONObject post(JSONObject config, String route, JSONObject body, boolean authenticated) throws Exception {
        byte[] response = send(config, route, body.toString().getBytes(StandardCharsets.UTF_8), "application/json", authenticated);
        return new JSONObject(new String(response, StandardCharsets.UTF_8));
    }
    byte[] send(JSONObject config, String route, byte[] body, String type, boolean authenticated) throws Exception {
        // Only paths under /agent/ are accepted, and any ".." is rejected before the route is
        // appended to the origin.
        if (!route.startsWith("/agent/") || route.contains("..")) throw new IOException("Invalid agent route");
        HttpsURLConnection connection = (HttpsURLConnection) new java.net.URI(origin(config.getString("server_origin")) + route).toURL().openConnection();
        // With redirects disabled, a 3xx status falls into the non-2xx branch below and is
        // reported as a rejection. Connecting may take up to 15 s and each read up to 20 s.
        connection.setSSLSocketFactory(tls(config, authenticated)); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
        // Fixed-length streaming sends Content-Length from the body array without buffering a
        // second copy.
        connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", type); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which may be null, and that case is
            // treated as an empty body.
            try (InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] response = in == null ? new byte[0] : read(in, MAX_JSON);
                // The error code is taken from a JSON "code" field when the body parses, and stays
                // "request_failed" otherwise. For example, a 409 with {"code":"x"} on
                // /agent/enroll throws "Server rejected /agent/enroll (409, x)".
                if (status < 200 || status >= 300) { String code = "request_failed"; try { code = new JSONObject(new String(response, StandardCharsets.UTF_8)).optString("code", code); } catch (Exception ignored) {} throw new IOException("Server rejected " + route + " (" + status + ", " + code + ")"); }
                return response;
            }
        } finally { connection.disconnect(); }
    }
    /**
     * Runs challenge, sign and enroll in that order. The record is saved twice: before any network
     * call, and again after the certificate checks pass.
     */
    synchronized JSONObject enroll(JSONObject input) throws Exception {
        // Refuses to overwrite a completed enrollment. A record without device_id is only a
        // journal from an unfinished attempt.
        JSONObject existing = state(); if (existing != null && existing.has("device_id")) throw new IOException("This app is already enrolled. Existing identity was preserved.");
        // Accepts either a wrapper holding "configuration" or the bare configuration object.
        JSONObject config = input.has("configuration") ? input.getJSONObject("configuration") : input;
        // Rejects a bad origin or unparsable CA before any key or file work begins.
        origin(config.getString("server_origin")); cert(config.getString("ca_pem"));
        // The grant id must parse as a UUID, and the token must be 32 to 128 characters long.
        String grantId = config.getString("grant_id"), token = config.getString("grant_token"); UUID.fromString(grantId);
        if (token.length() < 32 || token.length() > 128) throw new IOException("Invalid enrollment grant");
        // The request id comes from one of three sources, in order. An explicit 36-character
        // request_id is used first. Failing that, the journal's id is reused for the same grant.
        // Otherwise a random UUID is generated. This lets a retried attempt repeat its id.
        KeyPair keyPair = installationKey(); String requestId = config.optString("request_id", "").length() == 36 ? config.getString("request_id") : (existing != null && grantId.equals(existing.optString("grant_id")) ? existing.getString("request_id") : UUID.randomUUID().toString());
        // The journal is saved before contacting the server, so a retry can find request_id. This
        // copy still holds the grant token until success.
        JSONObject stored = new JSONObject(config.toString()); stored.put("request_id", requestId); save(stored);
        JSONObject challengeRequest = new JSONObject().put("grant_id", grantId).put("grant_token", token).put("public_key", b64(keyPair.getPublic().getEncoded())).put("request_id", requestId).put("key_algorithm", "ecdsa-p256");
        JSONObject challenge = post(stored, "/agent/challenge", challengeRequest, false);
        // The server must echo protocol version 1 and exactly the configured origin string.
        if (challenge.getInt("protocol_version") != 1 || !stored.getString("server_origin").equals(challenge.getString("server_origin"))) throw new IOException("Enrollment challenge origin/version mismatch");
        // The TreeMap orders the keys as grant_id, key_hash, nonce, protocol_version, request_id,
        // server_origin. The server must build the same order.
        TreeMap<String, Object> material = new TreeMap<>(); material.put("protocol_version", 1); material.put("grant_id", grantId); material.put("request_id", requestId); material.put("nonce", challenge.getString("nonce")); material.put("key_hash", hash(keyPair.getPublic().getEncoded())); material.put("server_origin", stored.getString("server_origin"));
        // Canonical JSON with sorted keys and unescaped slashes, signed with a domain prefix.
        StringBuilder canonical = new StringBuilder("{"); boolean first = true;
        for (Map.Entry<String, Object> entry : material.entrySet()) { if (!first) canonical.append(','); first = false; canonical.append(JSONObject.quote(entry.getKey())).append(':').append(entry.getValue() instanceof Integer ? entry.getValue().toString() : JSONObject.quote((String) entry.getValue()).replace("\\/", "/")); }
        // The prefix and the canonical text are joined by a NUL byte and hashed with SHA-256 by
        // the signer.
        canonical.append('}'); Signature signer = Signature.getInstance("SHA256withECDSA"); signer.initSign(keyPair.getPrivate()); signer.update(("cyber-cursor.enrollment.v1\0" + canonical).getBytes(StandardCharsets.UTF_8));
        // The challenge request object is reused, so the grant, key and request id are sent again
        // alongside challenge_id, the signature and device details.
        challengeRequest.put("challenge_id", challenge.getString("challenge_id")).put("signature", b64(signer.sign())).put("hostname", Build.MANUFACTURER + " " + Build.MODEL).put("os_family", "android").put("architecture", Build.SUPPORTED_ABIS[0]);
        JSONObject result = post(stored, "/agent/enroll", challengeRequest, false);
        // The origin and both public keys in the response must equal the configured values. If the
        // configuration lacks either key, getString throws.
        if (!stored.getString("server_origin").equals(result.getString("server_origin")) || !stored.getString("command_public_key").equals(result.getString("command_public_key")) || !stored.getString("artifact_public_key").equals(result.getString("artifact_public_key"))) throw new IOException("Enrollment response trust binding mismatch");
        UUID.fromString(result.getString("device_id")); UUID.fromString(result.getString("tenant_id"));
        X509Certificate certificate = cert(result.getString("certificate_pem")); certificate.checkValidity();
        // The certificate must carry this installation's key and a subject of exactly "CN=" plus
        // the device id.
        if (!java.util.Arrays.equals(certificate.getPublicKey().getEncoded(), keyPair.getPublic().getEncoded()) || !certificate.getSubjectX500Principal().getName().equals("CN=" + result.getString("device_id"))) throw new IOException("Enrollment certificate identity mismatch");
        // The signature is checked against the first certificate in ca_pem only.
        certificate.verify(cert(stored.getString("ca_pem")).getPublicKey());
        // The grant is dropped only after every check has passed. The record is saved with its
        // identity before the job is scheduled.
        stored.remove("grant_token"); stored.remove("grant_id"); stored.put("device_id", result.getString("device_id")).put("tenant_id", result.getString("tenant_id")).put("certificate_pem", result.getString("certificate_pem")).put("expires_at", result.getString("expires_at")); save(stored); schedule(); return stored;
    }
    /**
     * 900000 ms is a 15-minute period and 30000 ms a 30-second initial backoff. Scheduling the
     * same job id again replaces the earlier job, so repeated calls do not stack jobs.
     */
    void schedule() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.schedule(new JobInfo.Builder(4721, new ComponentName(context, HealthJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000).setPersisted(true).setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }
    JSONObject capabilities() throws Exception {
        // The remote control and input flags reflect whether the accessibility service is enabled
        // at the moment of the call, so each heartbeat reports the current value.
        boolean accessibility = ControlService.enabled(context); return new JSONObject().put("protocol_version", 1).put("inventory", true).put("script", false).put("package", false).put("remote_control", accessibility).put("remote_input", accessibility).put("attended_screen_share", true).put("heartbeat_mode", "foreground_and_periodic_job").put("android_api", Build.VERSION.SDK_INT);
    }
    SSLSocketFactory licenseTls() throws Exception {
        String pins = "";
        // Without a bundled CA the platform trust store is used.
        if (pins.isEmpty()) {
            SSLContext platform = SSLContext.getInstance("TLSv1.3");
            platform.init(null, null, new SecureRandom());
            return platform.getSocketFactory();
        }
        byte[] bundle = Base64.decode("", Base64.DEFAULT);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType()); trust.load(null);
        int index = 0;
        // Each certificate in the bundle must be currently valid and a CA, or the call throws.
        for (java.security.cert.Certificate entry : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(bundle))) {
            X509Certificate certificate = (X509Certificate) entry; certificate.checkValidity();
            if (certificate.getBasicConstraints() < 0) throw new IOException("Invalid license CA");
            trust.setCertificateEntry("license-ca-" + index++, certificate);
        }
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(trust);
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(null, trustFactory.getTrustManagers(), new SecureRandom());
        return context.getSocketFactory();
    }
    /**
     * Validates the inputs, journals the attempt, posts the license, checks that the returned
     * profile is bound to this key, then hands the configuration to enroll.
     */
    synchronized JSONObject licenseEnroll(String licenseKey, String agentName) throws Exception {
        licenseKey = licenseKey.trim(); agentName = agentName.trim();
        // The key must be "CC-" followed by exactly 43 URL-safe characters, 46 in total. The name,
        // after trimming, must be 1 to 128 characters with no control characters.
        if (!licenseKey.matches("^CC-[A-Za-z0-9_-]{43}$") || agentName.isEmpty() || agentName.length() > 128 || agentName.matches(".*[\\x00-\\x1f\\x7f].*")) throw new IOException("Enter a valid license key and agent name");
        JSONObject existing = state(); if (existing != null && existing.has("device_id")) throw new IOException("This device is already enrolled. Its identity was preserved.");
        KeyPair key = installationKey();
        JSONObject journal;
        // The journal is reused only when both the license hash and the name match, so retrying
        // with the same inputs resends the same request id. The license itself is kept only as a
        // hash.
        if (existing != null && existing.has("license_request_id") && hash(licenseKey.getBytes(StandardCharsets.UTF_8)).equals(existing.optString("license_sha256")) && agentName.equals(existing.optString("agent_name"))) journal = existing;
        else journal = new JSONObject().put("license_request_id", UUID.randomUUID().toString()).put("license_sha256", hash(licenseKey.getBytes(StandardCharsets.UTF_8))).put("agent_name", agentName);
        // This replaces any unfinished record from an earlier attempt.
        save(journal);
        // The fixed origin still goes through origin(), so it must meet the same HTTPS, no-path
        // rule.
        String origin = origin("https://license.example:8443");
        byte[] body = new JSONObject().put("license_key", licenseKey).put("agent_name", agentName).put("request_id", journal.getString("license_request_id")).put("public_key", b64(key.getPublic().getEncoded())).put("key_algorithm", "ecdsa-p256").toString().getBytes(StandardCharsets.UTF_8);
        JSONObject profile;
        HttpsURLConnection connection = (HttpsURLConnection) new java.net.URI(origin + "/agent/license/profile").toURL().openConnection();
        // Uses licenseTls instead of tls, because no ca_pem exists before the profile arrives.
        connection.setSSLSocketFactory(licenseTls()); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            try (InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] response = in == null ? new byte[0] : read(in, MAX_JSON);
                // A JSON "message" field from the server replaces the default text.
                if (status < 200 || status >= 300) { String message = "License server rejected the request (" + status + ")"; try { message = new JSONObject(new String(response, StandardCharsets.UTF_8)).optString("message", message); } catch (Exception ignored) {} throw new IOException(message); }
                profile = new JSONObject(new String(response, StandardCharsets.UTF_8));
            }
        } catch (IOException error) {
            // IOExceptions whose message starts with "License" pass through unchanged. Any other
            // IOException, such as a timeout or a server message with another wording, is rethrown
            // as the unavailable message with the original as its cause.
            throw error.getMessage() != null && error.getMessage().startsWith("License") ? error : new IOException("License server is unavailable; check the network connection", error);
        } finally { connection.disconnect(); }
        // The profile must name the hash of this installation's public key.
        if (!hash(key.getPublic().getEncoded()).equals(profile.getString("expected_key_hash"))) throw new IOException("License profile is bound to another installation");
        JSONObject config = profile.getJSONObject("configuration");
        // Because the journal id is 36 characters, enroll takes it as its request id.
        if (!journal.getString("license_request_id").equals(config.optString("request_id"))) throw new IOException("License profile request mismatch");
        // Copying these fields into the configuration makes enroll's journal and final record keep
        // them.
        config.put("license_request_id", journal.getString("license_request_id")).put("license_sha256", journal.getString("license_sha256")).put("agent_name", agentName);
        // Java monitors are reentrant, so calling the synchronized enroll while already holding
        // this lock does not block.
        JSONObject enrolled = enroll(config);
        // A third save adds the name and license id, which come from outside the enroll response.
        enrolled.put("agent_name", agentName).put("license_id", profile.optString("license_id")); save(enrolled);
        return enrolled;
    }
    /**
     * Reports device facts plus at most 200 packages from those visible to this app.
     */
    JSONObject inventory() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        StatFs disk = new StatFs(context.getFilesDir().getAbsolutePath());
        JSONArray applications = new JSONArray(); boolean truncated = false;
        PackageManager packages = context.getPackageManager();
        int index = 0;
        // Entries are added while index runs 0 to 199. When a 201st package is reached, index is
        // 200, so truncated is set and the loop stops.
        for (PackageInfo info : packages.getInstalledPackages(0)) { if (index++ >= 200) { truncated = true; break; } applications.put(new JSONObject().put("package_name", info.packageName).put("version", info.versionName == null ? "" : info.versionName).put("version_code", info.getLongVersionCode())); }
        return new JSONObject().put("os_family", "android").put("hostname", Build.MANUFACTURER + " " + Build.MODEL).put("os_version", Build.VERSION.RELEASE).put("android_api", Build.VERSION.SDK_INT).put("security_patch", Build.VERSION.SECURITY_PATCH).put("native_architecture", Build.SUPPORTED_ABIS[0]).put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("memory_bytes", memory.totalMem).put("storage_available_bytes", disk.getAvailableBytes()).put("applications", applications).put("application_inventory_scope", "packages visible to this app; launcher query; max 200").put("application_inventory_truncated", truncated);
    }
    JSONObject heartbeat() throws Exception {
        // Only a record with device_id counts as enrolled. A journal from an unfinished attempt is
        // rejected here.
        JSONObject config = state(); if (config == null || !config.has("device_id")) throw new IOException("Import an enrollment file first");
        // Passing true makes the request use mutual TLS with the stored certificate.
        JSONObject result = post(config, "/agent/heartbeat", new JSONObject().put("agent_version", VERSION).put("inventory", inventory()).put("capabilities", capabilities()), true);
        // Stores the server's clock value and rewrites the full record.
        config.put("last_heartbeat_at", result.getString("server_time")); save(config); return result;
    }
}
