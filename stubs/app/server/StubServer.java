/*
 * Stand-in for the authentication server the profile's requests go to (it can't be had here): a
 * small HTTP server on 127.0.0.1 that computes each answer from the request, in the server's XML
 * answer format (<DP4Mobile retCode=... ><Child .../></DP4Mobile>), with the app's own algorithms
 * (DigipassEngine, CryptoEngine, LicenseCrypto). It answers the server time with a message,
 * whether an update of the app is due for the version the app sends, the online activation of a
 * registered user (it issues activation data for the static vector of static.properties, sent
 * encrypted under the key agreed with the app), the multi-device licence and instance
 * activation, the login with a code of an instance it activated, which it checks, and the pending
 * transactions a test or a user puts in (addTransaction), whose signatures it checks. Start it beside the app with
 * `java -cp target/classes app.server.StubServer [port]` (8765 by default, the port of
 * static.properties' serverUrl) from the project's folder; the tests start it in-process.
 */
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.core.dsapp.api.LicenseCrypto;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.ChallengeResult;
import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;
import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class StubServer {
    private final HttpServer server;
    /** The newest version of the app, and the oldest one still allowed. */
    private volatile String latestVersion = "0";
    private volatile String minimumVersion = "0";
    private boolean stopped;

    /** The static vector activation data are made from. */
    private final String staticVector;
    /** Registered users: identifier and authorization code. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** The instances activated: serial number, then its activation data and its dynamic state. */
    private final Map<String, String> instances = new ConcurrentHashMap<>();
    private final Map<String, byte[]> states = new ConcurrentHashMap<>();
    /** Licences waiting for their instance: the serial number's last seven characters, then the
     * session key, the server's nonce and the licence. */
    private final Map<String, Object[]> licences = new ConcurrentHashMap<>();
    private volatile boolean tamper;
    /** The pending transactions of each serial number: identifier, then name and data fields. */
    private final Map<String, Map<String, String[]>> pending = new HashMap<>();
    private int nextTransaction;
    /** What the push service notifies each registered serial number under. */
    private final Map<String, String> pushIdentifiers = new ConcurrentHashMap<>();
    /** The secure channel transactions waiting for their answer: challenge, then serial number,
     * title and message. */
    private final Map<String, String[]> channelTransactions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextSerial = 1000000;

    public StubServer(int port, String staticVector) throws IOException {
        this.staticVector = staticVector;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/activation", this::activate);
        server.createContext("/login", this::login);
        server.createContext("/licence", this::licence);
        server.createContext("/instance", this::instance);
        server.createContext("/tds/list", this::transactions);
        server.createContext("/tds/validate", this::validate);
        server.createContext("/push/register", exchange -> {
            Map<String, String> request = query(exchange);
            // the push identifier comes encrypted (AES-CTR) under the instance's device key
            String data = instances.get(String.valueOf(request.get("serial")));
            if (data != null && !request.getOrDefault("notifId", "").isEmpty()) {
                pushIdentifiers.put(request.get("serial"), new String(unseal(request.get("serial"), request.get("notifId")),
                        StandardCharsets.UTF_8));
                answer(exchange, "retCode=\"0\"", "");
            } else {
                answer(exchange, "retCode=\"6\" message=\"The instance is unknown.\"", "");
            }
        });
        // a user puts a transaction in: serial, name and fields (comma separated)
        server.createContext("/tds/add", exchange -> {
            Map<String, String> request = query(exchange);
            answer(exchange, "retCode=\"0\" message=\"" + addTransaction(request.get("serial"), request.get("name"),
                    request.getOrDefault("fields", "").split(",")) + "\"", "");
        });
        server.createContext("/sc/details", exchange -> {
            String[] transaction = channelTransactions.get(query(exchange).getOrDefault("challenge", ""));
            answer(exchange, transaction == null ? "retCode=\"4\" message=\"The transaction is unknown.\""
                    : "retCode=\"0\" secureChannelMessage=\"" + transaction[2] + "\"", "");
        });
        server.createContext("/sc/validate", this::validateChannel);
        server.createContext("/sc/reject", this::rejectChannel);
        server.createContext("/time", exchange -> answer(exchange, "retCode=\"0\" serverTime=\""
                + System.currentTimeMillis() / 1000 + "\" message=\"Server time synchronized for "
                + query(exchange).get("serial") + ".\"", ""));
        server.createContext("/update", exchange -> answer(exchange, "retCode=\"0\" updateApplication=\""
                + updateMode(query(exchange).get("version")) + "\"", ""));
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/conf/static.properties")) {
            settings.load(in);
        }
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                settings.getProperty("defaultDomain"));
        server.register("user", "123456");
        server.start();
        System.out.println("Stub server on 127.0.0.1:" + server.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    /**
     * Stops answering; stopping a stopped server does nothing.
     */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            server.stop(0);
        }
    }

    /**
     * A user the server activates instances for.
     */
    public void register(String identifier, String authorizationCode) {
        users.put(identifier, authorizationCode);
    }

    /**
     * The activation data the server issued for the serial number, with the serial written into
     * its static vector as the app keeps it; null for a serial it does not know.
     */
    public String getActivationData(String serial) {
        return instances.get(serial);
    }

    /**
     * Registration: a known identifier with its authorization code gets a new instance. Its
     * activation data (the static vector with a new device key, a serial number and an activation
     * code with its check digit) go back encrypted under the key agreed with the app's public key.
     */
    private void activate(HttpExchange exchange) throws IOException {
        Map<String, String> request = query(exchange);
        String identifier = request.get("identifier");
        if (refused(exchange, identifier, request.get("code"))) {
            return;
        }
        try {
            String serialEnd = newSerial();
            String data = keep(newVector(serialEnd) + activationCode(serialEnd));

            KeyPair pair = keyPair();
            byte[] serverNonce = bytes(16);
            String iv = HexUtils.toHex(bytes(16));
            // the profile offers multi-device licences, so every device has one to use: the key
            // is seeded with the serial number of the instance it holds (none: empty)
            byte[] seed = seed(String.valueOf(request.get("serial")));
            byte[] key = LicenseCrypto.key(LicenseCrypto.agree(pair.getPrivate(), request.get("publicKey")),
                    HexUtils.toBytes(request.get("nonce")), serverNonce, seed);
            String xfad = HexUtils.toHex(LicenseCrypto.cipher(Cipher.ENCRYPT_MODE, key, iv,
                    data.getBytes(StandardCharsets.UTF_8)));
            answer(exchange, "retCode=\"0\"", "<Activation xfad=\"" + xfad + "\" serverPublicKey=\""
                    + HexUtils.toHex(pair.getPublic().getEncoded()) + "\" nonces=\"" + HexUtils.toHex(serverNonce)
                    + "\" initialVector=\"" + iv + "\" userId=\"" + identifier + "\"/>");
        } catch (Exception e) {
            answer(exchange, "retCode=\"2\" message=\"The registration can't be read: " + e.getMessage() + "\"", "");
        }
    }

    /**
     * Whether the identifier is unknown or the authorization code is not its own; the refusal is
     * answered.
     */
    private boolean refused(HttpExchange exchange, String identifier, String code) throws IOException {
        if (identifier != null && users.getOrDefault(identifier, "").equals(code)) {
            return false;
        }
        answer(exchange, "retCode=\"1\" message=\"The identifier or the authorization code is wrong.\"", "");
        return true;
    }

    /** The server's key pair of one key exchange. */
    private KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        return generator.generateKeyPair();
    }

    /** The session seed of a key exchange: the SHA-256 of the registration seed. */
    private static byte[] seed(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String newSerial() {
        return Integer.toString(++nextSerial);
    }

    /** 16 hex characters and the check digit over them and the serial number's last seven. */
    private String activationCode(String serialEnd) {
        String code = HexUtils.toHex(bytes(8));
        return code + (char) DigipassEngine.computeCheckDigit((serialEnd + code).getBytes(), 23, false);
    }

    /**
     * Keeps the instance of this activation data, as the app does, with its first dynamic state;
     * the activation data is returned.
     */
    private String keep(String data) {
        String serialEnd = data.substring(data.length() - 24, data.length() - 17);
        String kept = data.substring(0, 40) + HexUtils.toHex(serialEnd.getBytes()) + data.substring(54);
        instances.put(new String(HexUtils.toBytes(staticVector.substring(34, 40))) + serialEnd, kept);
        states.put(kept, CryptoEngine.generate(kept, null, null, null, null, null, null).getData());
        return data;
    }

    /**
     * Licence activation: a known identifier with its authorization code gets a licence, the
     * static vector with a new device key and device codes of 8 digits, and a serial number. It
     * goes back as a signed message (group 1) encrypted under the session key agreed with the
     * app's public key, with the registration identifier as the session seed; the server's nonce
     * comes encrypted under the key agreed without it.
     */
    private void licence(HttpExchange exchange) throws IOException {
        Map<String, String> request = query(exchange);
        String identifier = request.get("identifier");
        if (refused(exchange, identifier, request.get("code"))) {
            return;
        }
        try {
            String serialEnd = newSerial();
            String licence = newLicence(serialEnd);
            byte[] message = message(1, licence);
            if (tamper) {
                message[1] ^= 1;
            }
            KeyPair pair = keyPair();
            byte[] agreed = LicenseCrypto.agree(pair.getPrivate(), request.get("publicKey"));
            byte[] clientNonce = HexUtils.toBytes(request.get("nonce"));
            byte[] seed = seed(identifier);
            byte[] serverNonce = bytes(16);
            String keyIv = HexUtils.toHex(bytes(16));
            String messageIv = HexUtils.toHex(bytes(16));
            byte[] sessionKey = LicenseCrypto.key(agreed, clientNonce, serverNonce, seed);
            licences.put(serialEnd, new Object[] {sessionKey, serverNonce, licence});
            answer(exchange, "retCode=\"0\"", "<LicenseActivation encryptedLicenseActivationMessage=\""
                    + HexUtils.toHex(LicenseCrypto.cipher(Cipher.ENCRYPT_MODE, sessionKey, messageIv,
                    HexUtils.toHex(message).getBytes(StandardCharsets.US_ASCII)))
                    + "\" licenseActivationMessageIV=\"" + messageIv
                    + "\" encryptedServerPublicKey=\"" + HexUtils.toHex(pair.getPublic().getEncoded())
                    + "\" encryptedNonces=\"" + HexUtils.toHex(LicenseCrypto.cipher(Cipher.ENCRYPT_MODE,
                    LicenseCrypto.key(agreed, clientNonce, new byte[0], seed), keyIv, serverNonce))
                    + "\" generateSessionKeyIV=\"" + keyIv + "\" userId=\"" + identifier + "\"/>");
        } catch (Exception e) {
            answer(exchange, "retCode=\"2\" message=\"The licence request can't be read: " + e.getMessage() + "\"", "");
        }
    }

    /**
     * Instance activation: the app proves the licence's session key by the server's nonce
     * encrypted under it; the instance of the licence gets an activation code, sent in a signed
     * message (group 2) with the serial number's last seven characters and the device code.
     */
    private void instance(HttpExchange exchange) throws IOException {
        Map<String, String> request = query(exchange);
        String serialEnd = String.valueOf(request.get("serial"));
        Object[] licence = licences.get(serialEnd);
        try {
            if (licence == null || !Arrays.equals((byte[]) licence[1], LicenseCrypto.cipher(Cipher.DECRYPT_MODE,
                    (byte[]) licence[0], request.get("iv"), HexUtils.toBytes(request.get("nonce"))))) {
                throw new IllegalArgumentException("no licence session");
            }
        } catch (Exception e) {
            answer(exchange, "retCode=\"4\" message=\"The licence is unknown.\"", "");
            return;
        }
        answer(exchange, "retCode=\"0\"", "<InstanceActivation instanceActivationMessage=\""
                + instanceMessage(serialEnd, request.get("deviceCode")) + "\" challenge=\"\"/>");
    }

    /**
     * A licence: the static vector with a new device key and device codes of 8 digits, and the
     * serial number's last seven characters.
     */
    private String newLicence(String serialEnd) {
        String vector = newVector(serialEnd);
        return vector.substring(0, 30) + "08" + vector.substring(32);
    }

    /**
     * The static vector with a new device key, and the serial number's last seven characters.
     */
    private String newVector(String serialEnd) {
        return staticVector.substring(0, 54) + HexUtils.toHex(bytes(16)) + staticVector.substring(86) + serialEnd;
    }

    /**
     * An offline licence, as a portal shows it for the app to scan: the signed licence message
     * (group 1) in hexadecimal; it waits for its instance under the serial number's last seven
     * characters.
     */
    public String offlineLicence() {
        String serialEnd = newSerial();
        String licence = newLicence(serialEnd);
        licences.put(serialEnd, new Object[] {null, null, licence});
        return HexUtils.toHex(message(1, licence));
    }

    /**
     * The instance of a waiting licence for the device code the app showed: its activation code,
     * in a signed message (group 2) with the serial number's last seven characters and the device
     * code, in hexadecimal.
     */
    public String instanceMessage(String serialEnd, String deviceCode) {
        Object[] licence = licences.remove(serialEnd);
        String code = activationCode(serialEnd);
        keep(licence[2] + code);
        return HexUtils.toHex(message(2, serialEnd + deviceCode + code));
    }

    /**
     * A message of the group: the group, what it carries and the first 4 bytes of the SHA-256 of
     * both.
     */
    private static byte[] message(int group, String content) {
        return signed(((char) group + content).getBytes(StandardCharsets.ISO_8859_1), 4);
    }

    /**
     * The data followed by its signature: the first bytes (this many) of its SHA-256.
     */
    private static byte[] signed(byte[] data, int length) {
        byte[] signed = Arrays.copyOf(data, data.length + length);
        System.arraycopy(CryptoEngine.hash((byte) 3, data).getData(), 0, signed, data.length, length);
        return signed;
    }

    /**
     * Whether the licence messages are altered after they are signed (as on a corrupted link).
     */
    public void setTamper(boolean tamper) {
        this.tamper = tamper;
    }

    /**
     * Puts a transaction to sign on the instance's pending list: its name and its data fields
     * (DTF1 onwards); its identifier is returned.
     */
    public synchronized String addTransaction(String serial, String name, String... fields) {
        String identifier = "T" + (++nextTransaction);
        pending.computeIfAbsent(serial, s -> new LinkedHashMap<>()).put(identifier, prepend(name, fields));
        return identifier;
    }

    private static String[] prepend(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /**
     * The identifier the instance registered for notifications, or null.
     */
    public String getPushIdentifier(String serial) {
        return pushIdentifiers.get(serial);
    }

    /**
     * The push message for a pending transaction of a registered instance, as the push service
     * delivers it: the serial number and the profile's notification action; null for an instance
     * that did not register.
     */
    public String pushMessage(String serial, String actionId) {
        return pushIdentifiers.containsKey(serial) ? "01" + serial + "01" + actionId : null;
    }

    /**
     * A secure channel message for the instance with this serial number, as the app reads it: an
     * event of the type (2 deactivation, 3 transaction) whose content is encrypted (AES-CTR) under
     * the instance's device key and a nonce. The content is ';'-separated text: the instance's
     * sequence number, the application (slot 3), the flags (1: signed with a code), the title and
     * one key=value field per row.
     */
    public String channelMessage(String serial, int type, String title, String... rows) {
        StringBuilder content = new StringBuilder().append(states.get(instances.get(serial))[5] & 255).append(";3;1;").append(title);
        for (String row : rows) {
            content.append(';').append(row);
        }
        return event(serial, type, content.toString());
    }

    private String event(String serial, int type, String content) {
        byte[] nonce = bytes(8);
        byte[] payload = SdkUtils.encrypt((byte) 3, (byte) 3, deviceKey(serial),
                Arrays.copyOf(nonce, 16), content.getBytes(StandardCharsets.UTF_8)).getData();
        byte[] event = new byte[31 + payload.length];
        event[0] = 1;
        event[1] = (byte) type;
        event[2] = 1;
        System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, event, 11, 10);
        System.arraycopy(nonce, 0, event, 21, 8);
        event[29] = (byte) (payload.length >> 8);
        event[30] = (byte) payload.length;
        System.arraycopy(payload, 0, event, 31, payload.length);
        return SdkUtils.bytesToHex(signed(event, 8));
    }

    /**
     * The device key of the instance with this serial number: bytes 27 to 43 of its static vector.
     */
    private byte[] deviceKey(String serial) {
        return HexUtils.toBytes(instances.get(serial).substring(54, 86));
    }

    /**
     * What the instance sealed (AES-CTR under its device key, as CryptoEngine.fetchEventData does).
     */
    private byte[] unseal(String serial, String sealed) {
        return SdkUtils.decrypt((byte) 3, (byte) 3, deviceKey(serial), null, HexUtils.toBytes(sealed)).getData();
    }

    /**
     * A secure channel transaction waits for the instance's answer; the push message that tells
     * the instance (the profile's notification action and the transaction's challenge, sealed for
     * it), or null for an instance that did not register.
     */
    public String addChannelTransaction(String serial, String actionId, String title, String... rows) {
        String challenge = HexUtils.toHex(bytes(4));
        channelTransactions.put(challenge, new String[] {serial, title, channelMessage(serial, 3, title, rows)});
        return pushIdentifiers.containsKey(serial) ? event(serial, 3, "0;" + actionId + ";" + challenge) : null;
    }

    /**
     * A secure channel transaction accepted: the code of the signature application (slot 3) over
     * the message's content must be right.
     */
    private void validateChannel(HttpExchange exchange) throws IOException {
        Map<String, String> request = query(exchange);
        String[] transaction = channelTransactions.get(request.getOrDefault("challenge", ""));
        if (transaction == null) {
            answer(exchange, "retCode=\"4\" message=\"The transaction is unknown.\"", "");
            return;
        }
        String otp = request.getOrDefault("otp", "");
        if (!acceptsChannel(transaction[0], transaction[2], otp)) {
            answer(exchange, "retCode=\"5\" message=\"The signature is wrong.\"", "");
            return;
        }
        channelTransactions.remove(request.get("challenge"));
        answer(exchange, "retCode=\"0\" message=\"" + transaction[1] + " is accepted.\" confirmationCode=\""
                + otp.substring(0, 4) + "\"", "");
    }

    /**
     * Whether the code is one of the next codes of the instance's signature application (slot 3)
     * over the secure channel message's content, as it travels.
     */
    public boolean acceptsChannel(String serial, String message, String otp) {
        return accepts(serial, 3, new String[] {message.substring(62, message.length() - 16)}, otp);
    }

    /**
     * A secure channel transaction rejected: the challenge comes sealed (AES-CTR) under the
     * device key of the instance it was for, as the hex of its text.
     */
    private void rejectChannel(HttpExchange exchange) throws IOException {
        String sealed = query(exchange).getOrDefault("challenge", "");
        for (Map.Entry<String, String[]> transaction : channelTransactions.entrySet()) {
            byte[] opened = unseal(transaction.getValue()[0], sealed);
            if (opened != null && SdkUtils.bytesToHex(transaction.getKey().getBytes(StandardCharsets.UTF_8))
                    .equalsIgnoreCase(new String(opened, StandardCharsets.UTF_8))) {
                channelTransactions.remove(transaction.getKey());
                answer(exchange, "retCode=\"0\" message=\"" + transaction.getValue()[1] + " is rejected.\"", "");
                return;
            }
        }
        answer(exchange, "retCode=\"4\" message=\"The transaction is unknown.\"", "");
    }

    /**
     * The instance's pending list, once a code of its first application proves it.
     */
    private void transactions(HttpExchange exchange) throws IOException {
        Map<String, String> request = query(exchange);
        if (!accepts(request.get("serial"), request.get("otp"))) {
            answer(exchange, "retCode=\"3\" message=\"The code is wrong.\"", "");
            return;
        }
        answer(exchange, "retCode=\"0\"", pendingList(request.get("serial")));
    }

    private synchronized String pendingList(String serial) throws IOException {
        StringBuilder list = new StringBuilder("<PendingTransactions>");
        for (Map.Entry<String, String[]> transaction : pending.getOrDefault(serial, new LinkedHashMap<>()).entrySet()) {
            String[] fields = transaction.getValue();
            list.append("<Transaction identifier=\"").append(transaction.getKey()).append("\" name=\"")
                    .append(URLEncoder.encode(fields[0], "UTF-8")).append("\">");
            for (int i = 1; i < fields.length; i++) {
                list.append("<DataField dtfIndex=\"").append(i).append("\" value=\"")
                        .append(URLEncoder.encode(fields[i], "UTF-8")).append("\"/>");
            }
            list.append("</Transaction>");
        }
        return list.append("</PendingTransactions>").toString();
    }

    /**
     * A transaction's validation: its signature by the signature application (slot 3) over its
     * data fields; without a code it is rejected. Either way it leaves the list; the remaining
     * transactions go back, or the confirmation once none is left.
     */
    private void validate(HttpExchange exchange) throws IOException {
        Map<String, String> request = query(exchange);
        String serial = request.get("serial");
        String otp = request.getOrDefault("otp", "");
        String[] transaction;
        synchronized (this) {
            transaction = pending.getOrDefault(serial, new LinkedHashMap<>()).get(request.get("id"));
        }
        if (transaction == null) {
            answer(exchange, "retCode=\"4\" message=\"The transaction is unknown.\"", "");
            return;
        }
        String[] fields = new String[Math.max(3, transaction.length - 1)];
        Arrays.fill(fields, "");
        System.arraycopy(transaction, 1, fields, 0, transaction.length - 1);
        if (!otp.isEmpty() && !accepts(serial, 3, fields, otp)) {
            answer(exchange, "retCode=\"5\" message=\"The signature is wrong.\"", "");
            return;
        }
        synchronized (this) {
            pending.get(serial).remove(request.get("id"));
        }
        if (otp.isEmpty()) {
            answer(exchange, "retCode=\"0\" message=\"" + transaction[0] + " is rejected.\"", "");
        } else if (pending.get(serial).isEmpty()) {
            answer(exchange, "retCode=\"0\" confirmationCode=\"" + otp.substring(0, 4) + "\"", "");
        } else {
            answer(exchange, "retCode=\"0\"", pendingList(serial));
        }
    }

    /**
     * Login: the code must be one of the next codes of the instance's first application; the
     * instance then moves past it.
     */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> request = query(exchange);
        if (accepts(request.get("serial"), request.get("otp"))) {
            answer(exchange, "retCode=\"0\"", "");
        } else {
            answer(exchange, "retCode=\"3\" message=\"The code is wrong.\"", "");
        }
    }

    /**
     * Whether the code is one of the next codes of the first application of the instance with
     * this serial number; the instance then moves past it.
     */
    public boolean accepts(String serial, String otp) {
        return accepts(serial, 1, new String[0], otp);
    }

    /**
     * Whether the code is one of the next codes of the application (slot) over the challenge
     * fields; the instance then moves past it.
     */
    private synchronized boolean accepts(String serial, int slot, String[] challenge, String otp) {
        String data = instances.get(String.valueOf(serial));
        if (data == null) {
            return false;
        }
        byte[] vector = HexUtils.toBytes(data.substring(0, staticVector.length()));
        byte[] state = states.get(data);
        for (int i = 0; i < 5; i++) {
            ChallengeResult next = CryptoEngine.generateChallengeOtp(vector, state, challenge, null, 0, slot, null);
            state = next.getData();
            if (next.getFirst().equals(otp)) {
                states.put(data, state);
                return true;
            }
        }
        return false;
    }

    private byte[] bytes(int size) {
        byte[] data = new byte[size];
        random.nextBytes(data);
        return data;
    }

    /**
     * The versions the update check compares the app's with.
     */
    public void setVersions(String latest, String minimum) {
        latestVersion = latest;
        minimumVersion = minimum;
    }

    /**
     * "mandatory" below the oldest version allowed, "optional" below the newest, else "no".
     */
    private String updateMode(String version) {
        if (compare(version, minimumVersion) < 0) {
            return "mandatory";
        }
        return compare(version, latestVersion) < 0 ? "optional" : "no";
    }

    /**
     * Dotted versions compared number by number; a missing version is the oldest.
     */
    private static int compare(String a, String b) {
        String[] left = a == null || a.isEmpty() ? new String[] {"0"} : a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = Integer.parseInt(i < left.length ? left[i] : "0")
                    - Integer.parseInt(i < right.length ? right[i] : "0");
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[] {query, body}) {
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    String[] parts = pair.split("=", 2);
                    values.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String attributes, String children) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DP4Mobile " + attributes + ">" + children
                + "</DP4Mobile>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
