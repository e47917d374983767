/*
 * Stand-in for the management server that the agent enrolls with: a server that commands other
 * machines is not rebuilt here. It runs in the test JVM on localhost over TLS 1.3, wanting but not
 * needing a client certificate, with its own CA made at start. It hands out an enrollment file and
 * answers /agent/challenge, /agent/enroll (issuing a certificate for the posted key) and
 * /agent/heartbeat (only with a client certificate from its CA), keeping the heartbeats it receives.
 */
package com.fenleria.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class ManagementServerStandIn implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final KeyPair caKey = ec();
    private final X509Certificate ca = issue("CN=Stand-in CA", caKey.getPrivate(), "CN=Stand-in CA", caKey.getPublic(), true, null);
    private final String grantId = UUID.randomUUID().toString(), grantToken = random(32), tenantId = UUID.randomUUID().toString();
    private final String commandKey = encode(ec().getPublic().getEncoded()), artifactKey = encode(ec().getPublic().getEncoded());
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    /** The heartbeat bodies received, oldest first. */
    final List<JSONObject> heartbeats = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    ManagementServerStandIn() throws Exception {
        KeyPair tlsKey = ec(); char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType()); keys.load(null);
        keys.setKeyEntry("server", tlsKey.getPrivate(), password, new Certificate[] { issue("CN=Stand-in CA", caKey.getPrivate(), "CN=localhost", tlsKey.getPublic(), false, "localhost"), ca });
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType()); trust.load(null); trust.setCertificateEntry("ca", ca);
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keyFactory.init(keys, password);
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); trustFactory.init(trust);
        SSLContext tls = SSLContext.getInstance("TLSv1.3"); tls.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), RANDOM);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override public void configure(HttpsParameters params) { SSLParameters ssl = tls.getDefaultSSLParameters(); ssl.setWantClientAuth(true); params.setSSLParameters(ssl); }
        });
        server.createContext("/agent/", this::handle);
        server.start();
    }
    String origin() { return "https://localhost:" + server.getAddress().getPort(); }
    /** The enrollment file that an administrator would hand to the device. */
    JSONObject enrollmentFile() throws Exception {
        return new JSONObject().put("server_origin", origin()).put("ca_pem", pem(ca)).put("grant_id", grantId).put("grant_token", grantToken).put("command_public_key", commandKey).put("artifact_public_key", artifactKey);
    }
    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (exchange.getRequestURI().getPath()) {
                case "/agent/challenge":
                    if (!grantId.equals(body.optString("grant_id")) || !grantToken.equals(body.optString("grant_token"))) { status = 403; answer = code("grant_invalid"); break; }
                    String challengeId = UUID.randomUUID().toString(); challenges.put(challengeId, body.getString("public_key"));
                    answer = new JSONObject().put("protocol_version", 1).put("server_origin", origin()).put("nonce", random(32)).put("challenge_id", challengeId).toString();
                    break;
                case "/agent/enroll":
                    String key = challenges.remove(body.optString("challenge_id"));
                    if (key == null) { status = 404; answer = code("challenge_unknown"); break; }
                    String deviceId = UUID.randomUUID().toString();
                    PublicKey devicePublic = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(key)));
                    answer = new JSONObject().put("server_origin", origin()).put("command_public_key", commandKey).put("artifact_public_key", artifactKey).put("device_id", deviceId).put("tenant_id", tenantId)
                        .put("expires_at", Instant.now().plus(Duration.ofDays(90)).toString()).put("certificate_pem", pem(issue("CN=Stand-in CA", caKey.getPrivate(), "CN=" + deviceId, devicePublic, false, null))).toString();
                    break;
                case "/agent/heartbeat":
                    if (!fromDevice(exchange)) { status = 401; answer = code("client_certificate_required"); break; }
                    heartbeats.add(body); answer = new JSONObject().put("server_time", Instant.now().toString()).toString();
                    break;
                default: status = 404; answer = code("not_found");
            }
        } catch (Exception error) { status = 400; answer = code("bad_request"); }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }
    private boolean fromDevice(HttpExchange exchange) {
        try { ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0].verify(ca.getPublicKey()); return true; }
        catch (Exception none) { return false; }
    }
    private static String code(String code) { return "{\"code\":\"" + code + "\"}"; }
    private static String random(int bytes) { byte[] value = new byte[bytes]; RANDOM.nextBytes(value); return encode(value); }
    private static String encode(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
    private static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }
    private static KeyPair ec() {
        try { KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(256); return generator.generateKeyPair(); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }
    /** A certificate valid from an hour ago for a year: a CA, or a leaf with an optional DNS name. */
    static X509Certificate issue(String issuer, PrivateKey signer, String subject, PublicKey key, boolean ca, String dns) {
        try {
            Instant now = Instant.now();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), new BigInteger(64, RANDOM), Date.from(now.minus(Duration.ofHours(1))), Date.from(now.plus(Duration.ofDays(365))), new X500Name(subject), key)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            if (dns != null) builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dns)));
            return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
        } catch (Exception error) { throw new IllegalStateException(error); }
    }
}
