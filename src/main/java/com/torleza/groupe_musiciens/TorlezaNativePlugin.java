/*
 * Hosts a small HTTP server and a UDP discovery responder so collaborator devices on the local
 * network can find this device, sign in, read a copy of its data and send record changes back. The
 * web layer pushes its data as JSON snapshots, and collaborator writes are applied to tablesObj
 * and queued until pullWifiMutations hands them back and empties the queue. All shared JSON state
 * is guarded by wifiLock; sessions, applied operation ids and the revision counter are also saved
 * to internal storage. Other plugin methods store device anchor values, save or print base64
 * documents, post to fixed licence URLs, and download, hash-check and launch update APKs.
 */
package com.torleza.groupe_musiciens;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "TorlezaNative")
public class TorlezaNativePlugin extends Plugin {

    /** Inactivité maximale avant expiration forcée. */
    private static final long SESSION_IDLE_MS = 300_000L;
    /** Durée de vie maximale d'une session Wi‑Fi. */
    private static final long SESSION_MAX_MS = 86_400_000L;
    /** Échecs de connexion d'un identifiant avant son blocage temporaire. */
    private static final int LOGIN_ECHECS_MAX = 5;
    /** Durée du blocage après trop d'échecs de connexion. */
    private static final long LOGIN_BLOCAGE_MS = 300_000L;

    /**
     * Monitor for every mutable JSON field below, the dirty flags, the revision counter and the
     * failed-login map. HTTP handlers, the UDP responder and the plugin methods all take it before
     * touching that state. Methods whose names end in Locked expect the caller to already hold it.
     */
    private final Object wifiLock = new Object();
    /**
     * Kept atomic so the accept and UDP receive loops running on pool threads can read it without
     * taking wifiLock. stopWifiServer clears it before closing the sockets, so the IOException
     * thrown by the blocked accept or receive ends the loop instead of retrying.
     */
    private final AtomicBoolean wifiRunning = new AtomicBoolean(false);
    /**
     * One shared generator for session tokens, reconnect secrets and join-request ids.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Listening TCP socket of the running server, or null when stopped; startWifiServer sets it
     * and stopWifiServer closes it and clears it.
     */
    private ServerSocket wifiSocket = null;
    /**
     * Socket bound to UDP port 47821 for discovery probes. It stays null when that bind fails, and
     * the HTTP server then runs without discovery.
     */
    private DatagramSocket udpDiscoverySocket = null;
    /**
     * Cached thread pool that runs the accept loop, the UDP loop and one task per accepted
     * connection. It is created on each start and shut down with shutdownNow on stop.
     */
    private ExecutorService wifiPool = null;
    /**
     * Address reported in status JSON and discovery replies. It stays at loopback until
     * detectLanIp finds a LAN address, and discovery requests refresh it.
     */
    private String wifiIp = "127.0.0.1";
    /**
     * Requested or default port; startWifiServer overwrites it with the port actually bound, which
     * can differ after probing.
     */
    private int wifiPort = 47820;

    /**
     * These five descriptive and licence values keep their defaults until a snapshot supplies the
     * matching key. isWifiCollabAllowedLocked and the UDP package match read identifiantPaquet,
     * forfait and etatLicence.
     */
    private String appNom = "TORLEZA";
    private String appVersion = "2.2.0";
    private String identifiantPaquet = "com.torleza.app";
    private String forfait = "DECOUVERTE";
    private String etatLicence = "DECOUVERTE_ACTIVE";
    /**
     * Organisation data from the last snapshot; its nomOrganisme is shown to collaborators, with a
     * fixed default name when absent.
     */
    private JSONObject structureObj = new JSONObject();
    /**
     * Account objects, looked up by id or by lowercased identifiant. Each carries actif, role,
     * salt, PIN and password hashes, premier_acces and possibly a reconnect secret. Collaborators
     * receive them only through publicAccount.
     */
    private JSONArray comptesArr = new JSONArray();
    /**
     * Invitation objects keyed by their code. The statut moves through active, reservee,
     * consommee, annulee or expiree as join, login and approval handle them.
     */
    private JSONArray invitationsArr = new JSONArray();
    /**
     * Maps each table name to a JSON array of records identified by their id field; the snapshot
     * endpoint serves it and mutations edit it in place.
     */
    private JSONObject tablesObj = new JSONObject();
    /**
     * Deletion markers of table, id, time and user. They are replaced wholesale by snapshots,
     * added by deletes and dropped when an upsert restores the same record.
     */
    private JSONArray tombstonesArr = new JSONArray();
    /**
     * All session objects, including revoked and expired ones. Filtering happens in
     * activeSessionsLocked, validateSessionLocked and on load.
     */
    private JSONArray sessionsArr = new JSONArray();
    /**
     * Join requests created by express invitations. They stay in the list after being decided so
     * the collaborator can poll their outcome.
     */
    private JSONArray demandesArr = new JSONArray();
    /**
     * Mutations accepted from collaborators and not yet pulled by the host. applySnapshotLocked
     * replays them over each incoming snapshot so those writes survive until the host has taken
     * them.
     */
    private JSONArray pendingMutationsArr = new JSONArray();
    /**
     * Operation ids of mutations already applied. A repeated op_uuid gets an idempotent 200 reply
     * instead of a second write. The set is saved with the sessions and merged back on load, so
     * retries after a restart are still recognised.
     */
    private final Set<String> appliedOpUuids = new HashSet<>();
    /** Par identifiant : échecs consécutifs, fin du blocage (ms). */
    private final Map<String, long[]> loginEchecs = new HashMap<>();
    /**
     * Set when a first login or a join approval changes an account here. While it is true,
     * snapshots leave comptesArr alone so these changes survive until pullWifiMutations returns
     * them and clears the flag.
     */
    private boolean comptesDirty = false;
    /**
     * Same role as comptesDirty for invitation status changes made by join, login and approval
     * handlers.
     */
    private boolean invitationsDirty = false;
    /**
     * Counter reported to clients. It grows by one on each snapshot merge and each applied
     * mutation, and on load it takes the larger of the in-memory and saved values.
     */
    private long revision = 1L;

    /**
     * Replaces every character outside letters, digits, dot, underscore, hyphen and space with an
     * underscore, then trims. For example, "a/b?.pdf" gives "a_b_.pdf". A null input, an empty
     * result or any result containing ".." returns the fallback, so "../x" becomes ".._x" and then
     * the fallback. Because slashes are replaced, the result cannot name a subdirectory.
     */
    private String sanitize(String raw, String fallback) {
        if (raw == null) return fallback;
        String safe = raw.replaceAll("[^A-Za-z0-9._\\- ]", "_").trim();
        return (safe.isEmpty() || safe.contains("..")) ? fallback : safe;
    }

    /** Horodatage ISO‑8601 en UTC. */
    private String nowIsoUtc() {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe. Locale.US keeps the digits ASCII.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return sdf.format(new java.util.Date());
    }

    /** Jeton aléatoire de 256 bits encodé en hexadécimal. */
    private String randomTokenHex() {
        // 32 random bytes give 256 bits. Each byte is masked to 0..255 and printed as two hex
        // digits, so the result is 64 lowercase characters.
        byte[] b = new byte[32];
        secureRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder(64);
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Caller holds wifiLock. Slot 0 counts consecutive failures and slot 1 holds the time when the
     * block ends. On the fifth failure the count resets to 0 and the block end becomes now plus
     * 300000 ms. After that block passes, five more failures are needed to be blocked again.
     * Successful login removes the entry.
     */
    private void noteLoginEchecLocked(String id) {
        long[] echecs = loginEchecs.computeIfAbsent(id, k -> new long[2]);
        if (++echecs[0] >= LOGIN_ECHECS_MAX) {
            echecs[0] = 0;
            echecs[1] = System.currentTimeMillis() + LOGIN_BLOCAGE_MS;
        }
    }

    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual, whose timing does not depend on where
     * the bytes first differ. A null or empty value on either side returns false, so an empty
     * stored hash or secret never matches.
     */
    private boolean ctEq(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Walks the interfaces that are up and not loopback. It returns the first IPv4 address that is
     * neither loopback nor link-local on an interface named wlan*, ap*, swlan* or eth*. Otherwise
     * it falls back to the last site-local IPv4 address seen, and then to 127.0.0.1. Enumeration
     * errors are swallowed and yield the fallback found so far.
     */
    private String detectLanIp() {
        String ipv4Fallback = "127.0.0.1";
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                if (!nif.isUp() || nif.isLoopback()) continue;
                // A null interface name becomes the empty string, so none of the name prefixes
                // match and only the site-local fallback can apply.
                String name = nif.getName() != null ? nif.getName().toLowerCase(Locale.US) : "";
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                    String hostIp = a.getHostAddress();
                    if (hostIp != null && (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("eth"))) {
                        return hostIp;
                    }
                    // Overwritten on each site-local hit, so when several qualify the last one
                    // enumerated wins.
                    if (hostIp != null && a.isSiteLocalAddress()) ipv4Fallback = hostIp;
                }
            }
        } catch (Exception ignored) {
        }
        return ipv4Fallback;
    }

    /**
     * Lives in the app's internal files directory; the save and load methods below write and read
     * it.
     */
    private File wifiStateFile() {
        return new File(getContext().getFilesDir(), "torleza_wifi_state.json");
    }

    /**
     * Caller holds wifiLock. Writes sessions, applied op ids and revision as one JSON document;
     * tables and accounts are not part of it. Any write or JSON error is swallowed, so the
     * in-memory state stays as it was and the file may lag behind it.
     */
    private void persistWifiStateLocked() {
        try {
            JSONObject j = new JSONObject();
            j.put("sessions", sessionsArr);
            JSONArray u = new JSONArray();
            for (String x : appliedOpUuids) u.put(x);
            j.put("applied_op_uuids", u);
            j.put("revision", revision);
            try (FileOutputStream fos = new FileOutputStream(wifiStateFile())) {
                fos.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Caller holds wifiLock. Restores saved state from the file; if the file is absent, or empty
     * on the first read, nothing changes. Sessions are filtered to those neither revoked nor past
     * expire_le_ms. The idle limit is not checked here and is enforced later by
     * validateSessionLocked.
     */
    private void loadWifiStateLocked() {
        File f = wifiStateFile();
        if (!f.exists()) return;
        try (FileInputStream fis = new FileInputStream(f)) {
            // Sizes the buffer from the file length and relies on one read call; a parse error on
            // a partial read lands in the catch and leaves the fields untouched.
            byte[] buf = new byte[(int) f.length()];
            int n = fis.read(buf);
            if (n <= 0) return;
            JSONObject j = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            JSONArray s = j.optJSONArray("sessions");
            if (s != null) {
                JSONArray keep = new JSONArray();
                for (int i = 0; i < s.length(); i++) {
                    JSONObject se = s.optJSONObject(i);
                    if (se == null) continue;
                    boolean rev = se.optBoolean("revoquee", false);
                    long exp = se.optLong("expire_le_ms", 0L);
                    if (!rev && exp > now) keep.put(se);
                }
                // The filtered saved list replaces the sessions held in memory. startWifiServer
                // calls this on each start, right after merging the snapshot.
                sessionsArr = keep;
            }
            JSONArray u = j.optJSONArray("applied_op_uuids");
            if (u != null) {
                for (int i = 0; i < u.length(); i++) {
                    String id = u.optString(i, "");
                    // Ids are added to the existing set rather than replacing it, and empty ids
                    // are skipped.
                    if (!id.isEmpty()) appliedOpUuids.add(id);
                }
            }
            // Taking the maximum keeps revision from moving backwards when the saved value is
            // older than the one built up by snapshots.
            revision = Math.max(revision, j.optLong("revision", 1L));
        } catch (Exception ignored) {
        }
    }

    /**
     * Deep-copies the account by serialising and reparsing it, then blanks the salt, both hashes
     * and the reconnect secret so replies carry none of them. The stored account object is left
     * unchanged. If copying fails, an empty object is returned.
     */
    private JSONObject publicAccount(JSONObject c) {
        try {
            JSONObject o = new JSONObject(c.toString());
            o.put("sel_hex", "");
            o.put("pin_hash_hex", "");
            o.put("mot_de_passe_hash_hex", "");
            o.put("reconnect_secret", "");
            return o;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Collaboration autorisée si la licence le permet ou pour un paquet PTME. */
    private boolean isWifiCollabAllowedLocked() {
        // A package identifier containing "ptme", in any letter case, enables collaboration
        // whatever the licence state or plan.
        if (identifiantPaquet != null && identifiantPaquet.toLowerCase(Locale.US).contains("ptme")) return true;
        // Otherwise the Découverte state alone is enough, or an active licence on the SIXVIP plan.
        // For example, LICENCE_ACTIVE with forfait DECOUVERTE returns false.
        return "DECOUVERTE_ACTIVE".equals(etatLicence)
                || ("LICENCE_ACTIVE".equals(etatLicence) && "SIXVIP".equals(forfait));
    }

    /**
     * Caller holds wifiLock. Merges a snapshot from the web layer: scalar fields change only when
     * their key is present, and structure, tombstones and tables change only when given as the
     * right JSON type. Invalid JSON throws, and the plugin methods turn that into a rejection. The
     * revision grows by one on every call, even for "{}".
     */
    private void applySnapshotLocked(String snapshotJson) throws Exception {
        JSONObject s = new JSONObject(snapshotJson);
        if (s.has("app_nom")) appNom = s.optString("app_nom", appNom);
        if (s.has("app_version")) appVersion = s.optString("app_version", appVersion);
        if (s.has("identifiant_paquet")) identifiantPaquet = s.optString("identifiant_paquet", identifiantPaquet);
        if (s.has("forfait")) forfait = s.optString("forfait", forfait);
        if (s.has("etat_licence")) etatLicence = s.optString("etat_licence", etatLicence);
        if (s.optJSONObject("structure") != null) structureObj = s.getJSONObject("structure");
        // Skipped while comptesDirty is true, so a snapshot sent before the host pulled a
        // first-login password change cannot roll that account back.
        if (!comptesDirty && s.optJSONArray("comptes") != null) {
            comptesArr = s.getJSONArray("comptes");
            // Révoque les sessions dont le compte est absent ou inactif dans le nouveau snapshot.
            for (int i = 0; i < sessionsArr.length(); i++) {
                JSONObject se = sessionsArr.optJSONObject(i);
                if (se == null) continue;
                String compteId = se.optString("compte_id", "");
                boolean allow = false;
                for (int k = 0; k < comptesArr.length(); k++) {
                    JSONObject c = comptesArr.optJSONObject(k);
                    if (c == null) continue;
                    if (compteId.equals(c.optString("id", "")) && c.optBoolean("actif", false)) {
                        allow = true;
                        break;
                    }
                }
                // Marks the session in place; nothing is saved here, so the flag reaches the file
                // at the next save.
                if (!allow) se.put("revoquee", true);
            }
        }
        // Same dirty guard as accounts, so invitation statuses set by join, login or approval
        // survive until pulled.
        if (!invitationsDirty && s.optJSONArray("invitations") != null) {
            invitationsArr = s.getJSONArray("invitations");
        }
        if (s.optJSONObject("tables") != null) {
            // Copies the incoming tables by reparsing them so the pending-mutation replay below
            // does not edit the snapshot's own objects.
            JSONObject incoming = new JSONObject(s.getJSONObject("tables").toString());
            // Replays unpulled collaborator mutations in arrival order over the host's tables, so
            // a later change to the same record wins. Entries without a table name are skipped.
            for (int i = 0; i < pendingMutationsArr.length(); i++) {
                JSONObject m = pendingMutationsArr.optJSONObject(i);
                if (m == null) continue;
                String table = m.optString("table", "");
                String type = m.optString("type", "");
                if (table.isEmpty()) continue;
                JSONArray bucket = incoming.optJSONArray(table);
                // A mutation on a table absent from the snapshot creates an empty array for it
                // first.
                if (bucket == null) {
                    bucket = new JSONArray();
                    incoming.put(table, bucket);
                }
                if ("upsert".equals(type)) {
                    JSONObject rec = m.optJSONObject("record");
                    if (rec == null) continue;
                    String rid = rec.optString("id", "");
                    boolean replaced = false;
                    // Upsert replaces the first record with the same id, or appends when none
                    // matches. An upsert without a record object is ignored.
                    for (int j = 0; j < bucket.length(); j++) {
                        JSONObject ex = bucket.optJSONObject(j);
                        if (ex != null && rid.equals(ex.optString("id", ""))) {
                            bucket.put(j, rec);
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) bucket.put(rec);
                } else if ("delete".equals(type)) {
                    // Delete rebuilds the array without any record whose id matches; non-object
                    // entries are dropped as well.
                    String rid = m.optString("id", "");
                    JSONArray nb = new JSONArray();
                    for (int j = 0; j < bucket.length(); j++) {
                        JSONObject ex = bucket.optJSONObject(j);
                        if (ex != null && !rid.equals(ex.optString("id", ""))) nb.put(ex);
                    }
                    incoming.put(table, nb);
                }
            }
            tablesObj = incoming;
        }
        // Tombstones are taken as sent and are not merged with pending deletes; only tables get
        // the replay.
        if (s.optJSONArray("tombstones") != null) tombstonesArr = s.getJSONArray("tombstones");
        revision++;
    }

    /**
     * Returns the stored session objects themselves, not copies, keeping those not revoked, not
     * past expire_le_ms and active within the last 300000 ms. It changes no flags, unlike
     * validateSessionLocked.
     */
    private JSONArray activeSessionsLocked() {
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (int i = 0; i < sessionsArr.length(); i++) {
            JSONObject se = sessionsArr.optJSONObject(i);
            if (se == null) continue;
            boolean rev = se.optBoolean("revoquee", false);
            long exp = se.optLong("expire_le_ms", 0L);
            long last = se.optLong("derniere_activite_ms", 0L);
            if (rev || exp <= now) continue;
            if (now - last > SESSION_IDLE_MS) continue;
            out.put(se);
        }
        return out;
    }

    private JSONArray pendingJoinRequestsLocked() {
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (int i = 0; i < demandesArr.length(); i++) {
            JSONObject d = demandesArr.optJSONObject(i);
            if (d == null) continue;
            if (!"en_attente".equals(d.optString("statut", ""))) continue;
            // Only requests still en_attente and created within the last 900000 ms, which is 15
            // minutes, are listed. Older ones remain in demandesArr and can still be found by id
            // when polled.
            if (now - d.optLong("cree_le_ms", 0L) > 900_000L) continue;
            out.put(d);
        }
        return out;
    }

    /**
     * Status document shared by several plugin methods; url_base is empty while the server is not
     * running.
     */
    private String buildStatusJsonLocked() {
        try {
            boolean running = wifiRunning.get();
            JSONObject j = new JSONObject();
            j.put("actif", running);
            j.put("ip", wifiIp);
            j.put("port", wifiPort);
            j.put("url_base", running ? "http://" + wifiIp + ":" + wifiPort : "");
            j.put("sessions", activeSessionsLocked());
            j.put("demandes", pendingJoinRequestsLocked());
            j.put("revision", revision);
            return j.toString();
        } catch (Exception e) {
            // Returned only if building the JSON throws; it reports a stopped server with empty
            // lists and revision 0.
            return "{\"actif\":false,\"ip\":\"127.0.0.1\",\"port\":47820,\"url_base\":\"\",\"sessions\":[],\"demandes\":[],\"revision\":0}";
        }
    }

    /**
     * Caller holds wifiLock. It returns the account behind a bearer token, or null with the reason
     * in err[0]. The checks run in a fixed order: unknown token, then revoked, then the 24-hour
     * limit, then idle, then account missing or inactive. Failing the last three also marks the
     * session revoked. On success the last-activity time moves to now, so the 300000 ms idle
     * window slides with each authenticated request. Nothing is saved here.
     */
    private JSONObject validateSessionLocked(String bearer, String[] err) {
        if (bearer == null || bearer.isEmpty()) {
            err[0] = "Jeton de session manquant.";
            return null;
        }
        long now = System.currentTimeMillis();
        JSONObject sess = null;
        for (int i = 0; i < sessionsArr.length(); i++) {
            JSONObject s = sessionsArr.optJSONObject(i);
            if (s == null) continue;
            // The first session whose token matches is used; tokens come from randomTokenHex, so a
            // collision is not expected.
            if (ctEq(s.optString("token", ""), bearer)) {
                sess = s;
                break;
            }
        }
        if (sess == null) {
            err[0] = "Session inconnue ou expirée.";
            return null;
        }
        if (sess.optBoolean("revoquee", false)) {
            err[0] = "Session révoquée par le Propriétaire.";
            return null;
        }
        // A session without expire_le_ms reads as 0 and is therefore treated as expired.
        if (now > sess.optLong("expire_le_ms", 0L)) {
            try {
                sess.put("revoquee", true);
            } catch (Exception ignored) {
            }
            err[0] = "Session expirée (limite maximale de 24 heures).";
            return null;
        }
        // For example, a last activity 301000 ms ago exceeds the idle limit and revokes the
        // session with the inactivity message.
        if (now - sess.optLong("derniere_activite_ms", 0L) > SESSION_IDLE_MS) {
            try {
                sess.put("revoquee", true);
            } catch (Exception ignored) {
            }
            err[0] = "Session expirée après 5 minutes d'inactivité.";
            return null;
        }
        String cid = sess.optString("compte_id", "");
        JSONObject acc = null;
        for (int j = 0; j < comptesArr.length(); j++) {
            JSONObject c = comptesArr.optJSONObject(j);
            if (c == null) continue;
            if (cid.equals(c.optString("id", ""))) {
                acc = c;
                break;
            }
        }
        // The account is rechecked on each request, so deactivating it in a snapshot ends access
        // even before applySnapshotLocked has revoked the session.
        if (acc == null || !acc.optBoolean("actif", false)) {
            try {
                sess.put("revoquee", true);
            } catch (Exception ignored) {
            }
            err[0] = "Ce compte a été révoqué par le Propriétaire.";
            return null;
        }
        try {
            sess.put("derniere_activite_ms", now);
        } catch (Exception ignored) {
        }
        return acc;
    }

    /**
     * Writes a complete HTTP/1.1 response: the status line, then Content-Type, the exact body
     * length, permissive CORS headers, no-store and Connection: close, so each socket carries one
     * request. Status codes outside the mapped list get the reason phrase "Error". Headers are
     * encoded as ASCII and the body is written unchanged.
     */
    private void sendHttp(OutputStream os, int status, String contentType, byte[] body) throws IOException {
        String statusText = status == 200 ? "OK" : status == 204 ? "No Content" : status == 400 ? "Bad Request" : status == 401 ? "Unauthorized" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : status == 409 ? "Conflict" : status == 429 ? "Too Many Requests" : "Error";
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(status).append(" ").append(statusText).append("\r\n");
        h.append("Content-Type: ").append(contentType).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Access-Control-Allow-Origin: *\r\n");
        h.append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n");
        h.append("Access-Control-Allow-Headers: Content-Type, Authorization\r\n");
        h.append("Cache-Control: no-store\r\n");
        h.append("Connection: close\r\n\r\n");
        os.write(h.toString().getBytes(StandardCharsets.US_ASCII));
        os.write(body);
        os.flush();
    }

    /**
     * Serialises the JSON as UTF-8 and declares that charset in Content-Type.
     */
    private void sendJson(OutputStream os, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        sendHttp(os, status, "application/json; charset=utf-8", b);
    }

    /**
     * Chooses the content type from the lower-cased file extension; unknown extensions are sent as
     * application/octet-stream.
     */
    private String mimeForPath(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "application/javascript; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    /**
     * Returns the URL-decoded value of the first pair whose raw key equals name. Keys are not
     * decoded, and pairs with no "=" or an empty key are skipped. It returns "" when the parameter
     * is absent and the raw value if decoding throws. For example, query "id=a%20b&x=1" with name
     * "id" gives "a b".
     */
    private String queryParam(String query, String name) {
        if (query == null || query.isEmpty()) return "";
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String k = part.substring(0, eq);
            if (!name.equals(k)) continue;
            try {
                return java.net.URLDecoder.decode(part.substring(eq + 1), "UTF-8");
            } catch (Exception e) {
                return part.substring(eq + 1);
            }
        }
        return "";
    }

    /**
     * Reads a file bundled in the APK assets under public/ and returns it whole, or null when the
     * path contains "..", the asset is missing or reading fails.
     */
    private byte[] readAssetBytes(String relPath) {
        if (relPath.contains("..")) return null;
        try (InputStream in = getContext().getAssets().open("public/" + relPath)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serves one connection: it reads headers and body, then dispatches on the exact path and
     * method to the API handlers. Anything else is served as a static asset or as index.html.
     * Every branch writes one response and returns. Any exception, including a JSON parse error on
     * a body, is swallowed, and try-with-resources closes the socket with no reply.
     */
    private void handleClientSocket(Socket client) {
        try (Socket socket = client) {
            // A 5-second read timeout keeps a stalled client from holding a pool thread forever;
            // the timeout ends the request silently.
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int headerEnd = -1;
            // Reads until the blank line that ends the headers or until 64 KiB are buffered,
            // rescanning the whole buffer after each read.
            while (headerEnd < 0 && pending.size() < 65536) {
                int n = in.read(buf);
                if (n <= 0) break;
                pending.write(buf, 0, n);
                byte[] all = pending.toByteArray();
                for (int i = 0; i <= all.length - 4; i++) {
                    if (all[i] == '\r' && all[i + 1] == '\n' && all[i + 2] == '\r' && all[i + 3] == '\n') {
                        headerEnd = i + 4;
                        break;
                    }
                }
            }
            // Without a complete header block, because of EOF, timeout or the size cap, the
            // connection closes without any response.
            if (headerEnd < 0) return;

            byte[] headBytes = pending.toByteArray();
            // ISO-8859-1 maps each byte to one char, so headers decode without errors whatever
            // bytes the client sent.
            String headerText = new String(headBytes, 0, headerEnd, StandardCharsets.ISO_8859_1);
            String[] lines = headerText.split("\r\n");
            if (lines.length == 0) return;
            String[] req = lines[0].split(" ");
            // A request line needs at least a method and a target; anything shorter is dropped
            // without a reply.
            if (req.length < 2) return;
            String method = req[0].toUpperCase(Locale.US);
            String target = req[1];
            String path = target;
            String query = "";
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                query = target.substring(q + 1);
            }
            // Only the path is percent-decoded, after the query was split off, so an encoded "?"
            // inside the path cannot start a query.
            path = java.net.URLDecoder.decode(path, "UTF-8");

            int contentLength = 0;
            String bearer = "";
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c <= 0) continue;
                String k = lines[i].substring(0, c).trim().toLowerCase(Locale.US);
                String v = lines[i].substring(c + 1).trim();
                if ("content-length".equals(k)) {
                    try {
                        // Declared lengths are capped at 4 MiB, and a non-numeric value leaves the
                        // length at 0, so no body is read.
                        contentLength = Math.min(Integer.parseInt(v), 4 * 1024 * 1024);
                    } catch (Exception ignored) {
                    }
                } else if ("authorization".equals(k) && v.toLowerCase(Locale.US).startsWith("bearer ")) {
                    // Removes the seven-character "Bearer " prefix, whose letter case was checked
                    // case-insensitively just above.
                    bearer = v.substring(7).trim();
                }
            }

            ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
            // Bytes that arrived with the headers already belong to the body; they are copied up
            // to the declared length and any surplus is ignored.
            if (headBytes.length > headerEnd) {
                bodyOut.write(headBytes, headerEnd, Math.min(headBytes.length - headerEnd, contentLength));
            }
            // Reads the rest of the body in chunks of up to 4096 bytes until the declared length,
            // EOF or the read timeout.
            while (bodyOut.size() < contentLength) {
                int toRead = Math.min(4096, contentLength - bodyOut.size());
                int n = in.read(buf, 0, toRead);
                if (n <= 0) break;
                bodyOut.write(buf, 0, n);
            }
            String body = new String(bodyOut.toByteArray(), StandardCharsets.UTF_8);

            // CORS preflight gets 204 for any path, before any authentication.
            if ("OPTIONS".equals(method)) {
                sendHttp(os, 204, "text/plain", new byte[0]);
                return;
            }

            // Unauthenticated; lets a collaborator confirm it reached a host and read its name,
            // version and revision.
            if ("/api/wifi/info".equals(path) && "GET".equals(method)) {
                JSONObject info = new JSONObject();
                synchronized (wifiLock) {
                    info.put("mode_principal", true);
                    info.put("app_nom", appNom);
                    info.put("app_version", appVersion);
                    info.put("structure_nom", structureObj.optString("nomOrganisme", "Mon Entreprise"));
                    info.put("revision", revision);
                }
                sendJson(os, 200, info);
                return;
            }

            // Unauthenticated lookup by lowercased identifiant. It returns the account's salt so
            // the client can hash its PIN and password before calling login, plus whether a
            // password exists and whether this is a first access. An inactive account gets 403 and
            // an unknown one 404.
            if ("/api/wifi/salt".equals(path) && "GET".equals(method)) {
                String id = queryParam(query, "identifiant").trim().toLowerCase(Locale.US);
                synchronized (wifiLock) {
                    for (int i = 0; i < comptesArr.length(); i++) {
                        JSONObject c = comptesArr.optJSONObject(i);
                        if (c == null) continue;
                        if (id.equals(c.optString("identifiant", "").toLowerCase(Locale.US))) {
                            if (!c.optBoolean("actif", false)) {
                                sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Ce compte a été révoqué par le Propriétaire."));
                                return;
                            }
                            JSONObject out = new JSONObject();
                            out.put("ok", true);
                            out.put("sel_hex", c.optString("sel_hex", ""));
                            out.put("a_mot_de_passe", !c.optString("mot_de_passe_hash_hex", "").isEmpty());
                            out.put("premier_acces", c.optBoolean("premier_acces", false));
                            sendJson(os, 200, out);
                            return;
                        }
                    }
                }
                sendJson(os, 404, new JSONObject().put("ok", false).put("erreur", "Identifiant collaborateur introuvable sur l'appareil maître."));
                return;
            }

            // Join by invitation code. The request is rejected when collaboration is not licensed,
            // the code is unknown, the invitation is cancelled, consumed or past its expiry, or
            // the linked account is missing or inactive. Otherwise the invitation is marked
            // reservee and the flow follows the express choice described just below.
            if ("/api/wifi/rejoindre".equals(path) && "POST".equals(method)) {
                JSONObject j = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String code = j.optString("code", "").trim();
                String deviceLabel = j.optString("device_label", "Appareil collaborateur");
                // Device labels are cut to 80 characters here and in the reconnection and login
                // handlers.
                if (deviceLabel.length() > 80) deviceLabel = deviceLabel.substring(0, 80);
                synchronized (wifiLock) {
                    if (!isWifiCollabAllowedLocked()) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Le partage d'équipe exige un essai Découverte actif ou le Pass SIX VIP sur le poste patron."));
                        return;
                    }
                    JSONObject inv = null;
                    for (int i = 0; i < invitationsArr.length(); i++) {
                        JSONObject invObj = invitationsArr.optJSONObject(i);
                        if (invObj == null) continue;
                        if (code.equals(invObj.optString("code", ""))) {
                            inv = invObj;
                            break;
                        }
                    }
                    if (inv == null) {
                        sendJson(os, 404, new JSONObject().put("ok", false).put("erreur", "Code à 6 chiffres introuvable : vérifiez le code affiché sur l'écran du patron."));
                        return;
                    }
                    String invSt = inv.optString("statut", "active");
                    long now = System.currentTimeMillis();
                    if ("annulee".equals(invSt)) {
                        sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Cette invitation a été annulée : demandez un nouveau code au patron."));
                        return;
                    }
                    if ("consommee".equals(invSt)) {
                        sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Ce code à 6 chiffres a déjà été utilisé : demandez un nouveau code au patron."));
                        return;
                    }
                    long expMs = inv.optLong("expire_le_ms", 0L);
                    // An expire_le_ms of 0 or absent means the invitation has no time limit; an
                    // expired one is marked expiree and flagged for the next pull.
                    if (expMs > 0L && now > expMs) {
                        inv.put("statut", "expiree");
                        invitationsDirty = true;
                        sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Ce code de 15 minutes a expiré : demandez un nouveau code au patron."));
                        return;
                    }
                    String cidInv = inv.optString("collaborateur_id", "");
                    String identifiantInv = inv.optString("identifiant", "").toLowerCase(Locale.US);
                    JSONObject acc = null;
                    for (int i = 0; i < comptesArr.length(); i++) {
                        JSONObject c = comptesArr.optJSONObject(i);
                        if (c == null) continue;
                        // The invitation's account is found by id or, failing that, by
                        // case-insensitive identifiant; the first account matching either wins.
                        if (cidInv.equals(c.optString("id", "")) || identifiantInv.equals(c.optString("identifiant", "").toLowerCase(Locale.US))) {
                            acc = c;
                            break;
                        }
                    }
                    if (acc == null || !acc.optBoolean("actif", false)) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Ce compte collaborateur a été retiré par le patron."));
                        return;
                    }
                    inv.put("statut", "reservee");
                    invitationsDirty = true;
                    // Sans mode express, le collaborateur reçoit directement ses paramètres de connexion ;
                    // en mode express, une demande est créée et attend l'approbation du patron.
                    boolean express = inv.optBoolean("express", false) || acc.optBoolean("express_wifi", false);
                    // Either the invitation or the account can switch on express mode. The direct
                    // reply gives only identity, role and salt and no session, so the collaborator
                    // still has to log in with its PIN.
                    if (!express) {
                        JSONObject directReply = new JSONObject();
                        directReply.put("ok", true);
                        directReply.put("identifiant", acc.optString("identifiant", ""));
                        directReply.put("nom_complet", acc.optString("nom_complet", ""));
                        directReply.put("role", acc.optString("role", "operateur"));
                        directReply.put("premier_acces", acc.optBoolean("premier_acces", false));
                        directReply.put("a_mot_de_passe", !acc.optString("mot_de_passe_hash_hex", "").isEmpty());
                        directReply.put("sel_hex", acc.optString("sel_hex", ""));
                        sendJson(os, 200, directReply);
                        return;
                    }
                    // New request id: "dem-" followed by 16 hex characters taken from a fresh
                    // random token.
                    String demandeId = "dem-" + randomTokenHex().substring(0, 16);
                    JSONObject existing = null;
                    // A pending request with the same code is reused and only its device label
                    // updated, so repeated submissions yield one request and the same id.
                    for (int i = 0; i < demandesArr.length(); i++) {
                        JSONObject d = demandesArr.optJSONObject(i);
                        if (d == null) continue;
                        if (code.equals(d.optString("code", "")) && "en_attente".equals(d.optString("statut", ""))) {
                            existing = d;
                            break;
                        }
                    }
                    if (existing != null) {
                        demandeId = existing.optString("id", demandeId);
                        existing.put("device_label", deviceLabel);
                    } else {
                        JSONObject dj = new JSONObject();
                        dj.put("id", demandeId);
                        dj.put("code", code);
                        dj.put("collaborateur_id", acc.optString("id", ""));
                        dj.put("identifiant", acc.optString("identifiant", ""));
                        dj.put("nom_complet", acc.optString("nom_complet", ""));
                        dj.put("role", acc.optString("role", "operateur"));
                        dj.put("device_label", deviceLabel);
                        dj.put("statut", "en_attente");
                        dj.put("cree_le_ms", now);
                        demandesArr.put(dj);
                    }
                    JSONObject pendingReply = new JSONObject();
                    pendingReply.put("ok", true);
                    pendingReply.put("attente_approbation", true);
                    pendingReply.put("demande_id", demandeId);
                    pendingReply.put("identifiant", acc.optString("identifiant", ""));
                    pendingReply.put("nom_complet", acc.optString("nom_complet", ""));
                    pendingReply.put("role", acc.optString("role", "operateur"));
                    pendingReply.put("structure_nom", structureObj.optString("nomOrganisme", "Mon Entreprise"));
                    sendJson(os, 200, pendingReply);
                    return;
                }
            }

            // Polled by a collaborator waiting for approval. en_attente and refusee are reported
            // with 200. acceptee returns the session token and reconnect secret stored on the
            // request by decideWifiJoinRequest, but only if the account is still active. An
            // unknown id, or a request in any other status, gets the 404 at the end.
            if ("/api/wifi/statut-demande".equals(path) && "GET".equals(method)) {
                String demandeId = queryParam(query, "demande_id").trim();
                synchronized (wifiLock) {
                    for (int i = 0; i < demandesArr.length(); i++) {
                        JSONObject d = demandesArr.optJSONObject(i);
                        if (d == null) continue;
                        if (!demandeId.equals(d.optString("id", ""))) continue;
                        String st = d.optString("statut", "en_attente");
                        if ("en_attente".equals(st)) {
                            sendJson(os, 200, new JSONObject().put("ok", true).put("statut", "en_attente"));
                            return;
                        }
                        if ("refusee".equals(st)) {
                            sendJson(os, 200, new JSONObject().put("ok", false).put("statut", "refusee").put("erreur", "Le patron a refusé cette demande : rapprochez-vous de lui si besoin."));
                            return;
                        }
                        if ("acceptee".equals(st)) {
                            String cid = d.optString("collaborateur_id", "");
                            JSONObject acc = null;
                            for (int j = 0; j < comptesArr.length(); j++) {
                                JSONObject c = comptesArr.optJSONObject(j);
                                if (c != null && cid.equals(c.optString("id", ""))) {
                                    acc = c;
                                    break;
                                }
                            }
                            if (acc == null || !acc.optBoolean("actif", false)) {
                                sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Ce compte a été retiré par le patron."));
                                return;
                            }
                            JSONObject ok = new JSONObject();
                            ok.put("ok", true);
                            ok.put("statut", "acceptee");
                            ok.put("token", d.optString("token", ""));
                            ok.put("reconnect_secret", d.optString("reconnect_secret", ""));
                            ok.put("compte", publicAccount(acc));
                            ok.put("structure", structureObj);
                            ok.put("forfait", forfait);
                            ok.put("etat_licence", etatLicence);
                            ok.put("revision", revision);
                            sendJson(os, 200, ok);
                            return;
                        }
                    }
                }
                sendJson(os, 404, new JSONObject().put("ok", false).put("erreur", "Demande expirée : saisissez à nouveau un code à 6 chiffres."));
                return;
            }

            // Opens a new session without a PIN by proving the reconnect secret created when a
            // join request was approved. An inactive or unknown account, or a wrong or
            // never-issued secret, gets 401 with revoque set so the client knows to rejoin.
            if ("/api/wifi/reconnexion".equals(path) && "POST".equals(method)) {
                JSONObject j = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String id = j.optString("identifiant", "").trim().toLowerCase(Locale.US);
                String reconnectSecret = j.optString("reconnect_secret", "").trim();
                String deviceLabel = j.optString("device_label", "Appareil collaborateur");
                if (deviceLabel.length() > 80) deviceLabel = deviceLabel.substring(0, 80);
                synchronized (wifiLock) {
                    if (!isWifiCollabAllowedLocked()) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Partage d'équipe inactif sur le poste patron."));
                        return;
                    }
                    JSONObject acc = null;
                    for (int i = 0; i < comptesArr.length(); i++) {
                        JSONObject c = comptesArr.optJSONObject(i);
                        if (c == null) continue;
                        if (id.equals(c.optString("identifiant", "").toLowerCase(Locale.US))) {
                            acc = c;
                            break;
                        }
                    }
                    if (acc == null || !acc.optBoolean("actif", false)) {
                        sendJson(os, 401, new JSONObject().put("ok", false).put("revoque", true).put("erreur", "Votre session a été révoquée par le patron : demandez-lui une nouvelle invitation si besoin."));
                        return;
                    }
                    String stored = acc.optString("reconnect_secret", "");
                    // An account whose reconnect_secret was never set cannot reconnect this way,
                    // even if the client sends an empty secret.
                    if (stored.isEmpty() || !ctEq(reconnectSecret, stored)) {
                        sendJson(os, 401, new JSONObject().put("ok", false).put("revoque", true).put("erreur", "Votre session a été révoquée : saisissez un nouveau code à 6 chiffres."));
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // Builds the same session shape as login and approval: a 24-hour hard limit
                    // from now, activity set to now, not revoked, and saved immediately.
                    String token = randomTokenHex();
                    JSONObject sess = new JSONObject();
                    sess.put("token", token);
                    sess.put("compte_id", acc.optString("id", ""));
                    sess.put("identifiant", acc.optString("identifiant", ""));
                    sess.put("nom_complet", acc.optString("nom_complet", ""));
                    sess.put("role", acc.optString("role", "operateur"));
                    sess.put("device_label", deviceLabel);
                    sess.put("cree_le_ms", now);
                    sess.put("derniere_activite_ms", now);
                    sess.put("expire_le_ms", now + SESSION_MAX_MS);
                    sess.put("revoquee", false);
                    sessionsArr.put(sess);
                    persistWifiStateLocked();
                    JSONObject ok = new JSONObject();
                    ok.put("ok", true);
                    ok.put("token", token);
                    ok.put("compte", publicAccount(acc));
                    ok.put("structure", structureObj);
                    ok.put("forfait", forfait);
                    ok.put("etat_licence", etatLicence);
                    ok.put("revision", revision);
                    sendJson(os, 200, ok);
                    return;
                }
            }

            // Password login. The checks run in a fixed order: licence, account, active flag,
            // temporary block, PIN hash, then password hash when one is stored. A first access
            // replaces the credentials, a given invitation code is consumed, the failure count is
            // cleared and a new session is returned.
            if ("/api/wifi/login".equals(path) && "POST".equals(method)) {
                JSONObject j = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String id = j.optString("identifiant", "").trim().toLowerCase(Locale.US);
                String pinH = j.optString("pin_hash_hex", "");
                String mdpH = j.optString("mot_de_passe_hash_hex", "");
                String codeInv = j.optString("code_invite", "").trim();
                String nouveauSel = j.optString("nouveau_sel_hex", "");
                String nouveauPin = j.optString("nouveau_pin_hash_hex", "");
                String nouveauMdp = j.optString("nouveau_mdp_hash_hex", "");
                String deviceLabel = j.optString("device_label", "Appareil collaborateur");
                if (deviceLabel.length() > 80) deviceLabel = deviceLabel.substring(0, 80);
                synchronized (wifiLock) {
                    if (!isWifiCollabAllowedLocked()) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Connexion collaborateur refusée : la licence de l'appareil principal n'autorise pas la collaboration Wi-Fi (SIX VIP ou Découverte active requis)."));
                        return;
                    }
                    JSONObject acc = null;
                    for (int i = 0; i < comptesArr.length(); i++) {
                        JSONObject c = comptesArr.optJSONObject(i);
                        if (c == null) continue;
                        if (id.equals(c.optString("identifiant", "").toLowerCase(Locale.US))) {
                            acc = c;
                            break;
                        }
                    }
                    if (acc == null) {
                        sendJson(os, 401, new JSONObject().put("ok", false).put("erreur", "Identifiant introuvable sur l'appareil maître."));
                        return;
                    }
                    if (!acc.optBoolean("actif", false)) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Ce compte a été révoqué par le Propriétaire."));
                        return;
                    }
                    // The block is checked before any credential, so a blocked identifiant gets
                    // 429 even when its PIN is correct; unknown identifiants never get an entry.
                    long[] echecs = loginEchecs.get(id);
                    if (echecs != null && echecs[1] > System.currentTimeMillis()) {
                        sendJson(os, 429, new JSONObject().put("ok", false).put("erreur", "Trop de tentatives de connexion : réessayez dans quelques minutes."));
                        return;
                    }
                    // Compares hashes that the client computed with the salt from the salt
                    // endpoint. An account whose pin_hash_hex is empty cannot pass, because ctEq
                    // rejects empty values.
                    if (!ctEq(pinH, acc.optString("pin_hash_hex", ""))) {
                        noteLoginEchecLocked(id);
                        sendJson(os, 401, new JSONObject().put("ok", false).put("erreur", "Code PIN incorrect."));
                        return;
                    }
                    String expectedMdp = acc.optString("mot_de_passe_hash_hex", "");
                    // The password is required only when the account stores a password hash; a
                    // wrong one counts toward the same block as a wrong PIN.
                    if (!expectedMdp.isEmpty() && !ctEq(mdpH, expectedMdp)) {
                        noteLoginEchecLocked(id);
                        sendJson(os, 401, new JSONObject().put("ok", false).put("erreur", "Mot de passe incorrect."));
                        return;
                    }
                    // On first access the login must also carry a new salt, PIN hash and password
                    // hash. They replace the stored ones, and the account is flagged dirty so the
                    // host gets them on its next pull.
                    if (acc.optBoolean("premier_acces", false)) {
                        if (nouveauSel.isEmpty() || nouveauPin.isEmpty() || nouveauMdp.isEmpty()) {
                            sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Premier accès : définissez votre nouveau mot de passe personnel et votre nouveau PIN à 6 chiffres."));
                            return;
                        }
                        acc.put("sel_hex", nouveauSel);
                        acc.put("pin_hash_hex", nouveauPin);
                        acc.put("mot_de_passe_hash_hex", nouveauMdp);
                        acc.put("premier_acces", false);
                        comptesDirty = true;
                    }
                    // Every invitation with the given code is marked consommee, not just the
                    // first; a code that matches nothing changes nothing.
                    if (!codeInv.isEmpty()) {
                        for (int i = 0; i < invitationsArr.length(); i++) {
                            JSONObject inv = invitationsArr.optJSONObject(i);
                            if (inv == null) continue;
                            if (codeInv.equals(inv.optString("code", ""))) {
                                inv.put("statut", "consommee");
                                invitationsDirty = true;
                            }
                        }
                    }
                    loginEchecs.remove(id);
                    long now = System.currentTimeMillis();
                    String token = randomTokenHex();
                    JSONObject sess = new JSONObject();
                    sess.put("token", token);
                    sess.put("compte_id", acc.optString("id", ""));
                    sess.put("identifiant", acc.optString("identifiant", ""));
                    sess.put("nom_complet", acc.optString("nom_complet", ""));
                    sess.put("role", acc.optString("role", "operateur"));
                    sess.put("device_label", deviceLabel);
                    sess.put("cree_le_ms", now);
                    sess.put("derniere_activite_ms", now);
                    sess.put("expire_le_ms", now + SESSION_MAX_MS);
                    sess.put("revoquee", false);
                    sessionsArr.put(sess);
                    persistWifiStateLocked();
                    JSONObject ok = new JSONObject();
                    ok.put("ok", true);
                    ok.put("token", token);
                    ok.put("compte", publicAccount(acc));
                    ok.put("structure", structureObj);
                    ok.put("forfait", forfait);
                    ok.put("etat_licence", etatLicence);
                    ok.put("revision", revision);
                    sendJson(os, 200, ok);
                    return;
                }
            }

            // Authenticated read of the host data. The tables and tombstones go out as held, while
            // the account goes through publicAccount.
            if ("/api/wifi/snapshot".equals(path) && "GET".equals(method)) {
                synchronized (wifiLock) {
                    String[] err = new String[1];
                    JSONObject acc = validateSessionLocked(bearer, err);
                    if (acc == null) {
                        sendJson(os, 401, new JSONObject().put("ok", false).put("erreur", err[0]));
                        return;
                    }
                    sendJson(os, 200, new JSONObject().put("ok", true).put("revision", revision).put("structure", structureObj).put("forfait", forfait).put("etat_licence", etatLicence).put("compte", publicAccount(acc)).put("tables", tablesObj).put("tombstones", tombstonesArr));
                    return;
                }
            }

            // Authenticated write of one record. Session validity is checked first, then the
            // licence, then the role: lecteur is refused and operateur may not delete. The request
            // must include both a table and an op_uuid. A repeated op_uuid is acknowledged without
            // changes. Applied changes bump the revision, are saved and are queued for the host.
            if ("/api/wifi/mutate".equals(path) && "POST".equals(method)) {
                JSONObject j = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                synchronized (wifiLock) {
                    String[] err = new String[1];
                    JSONObject accCtx = validateSessionLocked(bearer, err);
                    if (accCtx == null) {
                        sendJson(os, 401, new JSONObject().put("ok", false).put("erreur", err[0]));
                        return;
                    }
                    if (!isWifiCollabAllowedLocked()) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Écriture secondaire refusée : la licence de l'appareil principal est expirée, en période de grâce, reculée ou non SIX VIP (08-C §2.4)."));
                        return;
                    }
                    // The role comes from the current account, not the session copy, and defaults
                    // to lecteur, so an account without a role gets read-only access.
                    String role = accCtx.optString("role", "lecteur");
                    String userName = accCtx.optString("identifiant", "collab");
                    String type = j.optString("type", "");
                    String table = j.optString("table", "");
                    String opUuid = j.optString("op_uuid", "");
                    boolean force = j.optBoolean("force", false);
                    if ("lecteur".equals(role)) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Rôle Lecteur : accès strictement en lecture seule."));
                        return;
                    }
                    if ("delete".equals(type) && "operateur".equals(role)) {
                        sendJson(os, 403, new JSONObject().put("ok", false).put("erreur", "Rôle Opérateur : suppression réservée au Gestionnaire ou au Propriétaire."));
                        return;
                    }
                    // A request without both table and op_uuid gets 400, so every applied change
                    // can be deduplicated by its op_uuid.
                    if (table.isEmpty() || opUuid.isEmpty()) {
                        sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Mutation incomplète."));
                        return;
                    }
                    if (appliedOpUuids.contains(opUuid)) {
                        sendJson(os, 200, new JSONObject().put("ok", true).put("idempotent", true).put("revision", revision));
                        return;
                    }
                    String nowIso = nowIsoUtc();
                    if ("upsert".equals(type)) {
                        JSONObject rec = j.optJSONObject("record");
                        if (rec == null || rec.optString("id", "").isEmpty()) {
                            sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Fiche invalide."));
                            return;
                        }
                        String rid = rec.getString("id");
                        // An explicit JSON null counts as absent, which turns off the version
                        // check.
                        boolean baseVersionPresent = j.has("base_version") && !j.isNull("base_version");
                        long baseVersion = baseVersionPresent ? j.optLong("base_version", 0L) : 0L;
                        JSONArray bucket = tablesObj.optJSONArray(table);
                        if (bucket == null) {
                            bucket = new JSONArray();
                            tablesObj.put(table, bucket);
                        }
                        int idx = -1;
                        JSONObject existing = null;
                        for (int i = 0; i < bucket.length(); i++) {
                            JSONObject ex = bucket.optJSONObject(i);
                            if (ex != null && rid.equals(ex.optString("id", ""))) {
                                existing = ex;
                                idx = i;
                                break;
                            }
                        }
                        long newVer;
                        String createdAt;
                        if (existing != null) {
                            long cur = existing.optLong("version_enregistrement", 1L);
                            // Optimistic locking: a stored version newer than base_version returns
                            // 409 with the current record unless force is set. For example, stored
                            // 3 with base 2 gives a conflict; base 3 gives version 4; force with
                            // base 2 gives max(3,2)+1=4; no base gives 3+1=4.
                            if (baseVersionPresent && !force && cur > baseVersion) {
                                sendJson(os, 409, new JSONObject().put("ok", false).put("conflit", true).put("erreur", "Conflit de version : cette fiche a été modifiée ailleurs.").put("current", existing).put("revision", revision));
                                return;
                            }
                            newVer = Math.max(cur, baseVersion) + 1L;
                            createdAt = existing.optString("cree_le", nowIso);
                        } else {
                            // A record not yet present starts at version 1, whatever base_version
                            // says.
                            newVer = 1L;
                            createdAt = nowIso;
                        }
                        // These server-side fields overwrite any client values; the creation time
                        // is kept from the existing record when it has one.
                        rec.put("version_enregistrement", newVer);
                        rec.put("op_uuid", opUuid);
                        rec.put("cree_le", createdAt);
                        rec.put("modifie_le", nowIso);
                        rec.put("est_formation", false);
                        if (idx >= 0) bucket.put(idx, rec);
                        else bucket.put(rec);
                        // Upserting a record drops any tombstone for the same table and id, so a
                        // deleted record can come back.
                        JSONArray nt = new JSONArray();
                        for (int i = 0; i < tombstonesArr.length(); i++) {
                            JSONObject t = tombstonesArr.optJSONObject(i);
                            if (t == null) continue;
                            if (table.equals(t.optString("table")) && rid.equals(t.optString("id"))) continue;
                            nt.put(t);
                        }
                        tombstonesArr = nt;
                        appliedOpUuids.add(opUuid);
                        // Queued with the acting identifiant so pullWifiMutations can hand it to
                        // the host and later snapshots replay it.
                        pendingMutationsArr.put(new JSONObject().put("op_uuid", opUuid).put("type", "upsert").put("table", table).put("record", rec).put("utilisateur", userName));
                        revision++;
                        persistWifiStateLocked();
                        sendJson(os, 200, new JSONObject().put("ok", true).put("record", rec).put("revision", revision));
                        return;
                    }
                    // Removes the record when its table exists and leaves a single tombstone for
                    // that table and id. A tombstone is recorded even when no such record was
                    // present.
                    if ("delete".equals(type)) {
                        String rid = j.optString("id", "");
                        if (rid.isEmpty()) {
                            sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Identifiant manquant."));
                            return;
                        }
                        JSONArray bucket = tablesObj.optJSONArray(table);
                        if (bucket != null) {
                            JSONArray nb = new JSONArray();
                            for (int i = 0; i < bucket.length(); i++) {
                                JSONObject ex = bucket.optJSONObject(i);
                                if (ex != null && !rid.equals(ex.optString("id", ""))) nb.put(ex);
                            }
                            tablesObj.put(table, nb);
                        }
                        JSONArray nt = new JSONArray();
                        for (int i = 0; i < tombstonesArr.length(); i++) {
                            JSONObject t = tombstonesArr.optJSONObject(i);
                            if (t != null && (!table.equals(t.optString("table")) || !rid.equals(t.optString("id")))) nt.put(t);
                        }
                        nt.put(new JSONObject().put("table", table).put("id", rid).put("deleted_at", nowIso).put("deleted_by", userName));
                        tombstonesArr = nt;
                        appliedOpUuids.add(opUuid);
                        pendingMutationsArr.put(new JSONObject().put("op_uuid", opUuid).put("type", "delete").put("table", table).put("id", rid).put("utilisateur", userName));
                        revision++;
                        persistWifiStateLocked();
                        sendJson(os, 200, new JSONObject().put("ok", true).put("revision", revision));
                        return;
                    }
                    sendJson(os, 400, new JSONObject().put("ok", false).put("erreur", "Type de mutation inconnu."));
                    return;
                }
            }

            // Revokes every session whose token equals the bearer, without validating it first,
            // and answers ok whether or not one matched.
            if ("/api/wifi/logout".equals(path) && "POST".equals(method)) {
                synchronized (wifiLock) {
                    for (int i = 0; i < sessionsArr.length(); i++) {
                        JSONObject s = sessionsArr.optJSONObject(i);
                        if (s == null) continue;
                        if (ctEq(s.optString("token", ""), bearer)) s.put("revoquee", true);
                    }
                    persistWifiStateLocked();
                }
                sendJson(os, 200, new JSONObject().put("ok", true));
                return;
            }

            // Fichiers statiques du bundle de l'application ; sinon index.html marqué comme hôte Wi-Fi.
            String rel = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
            // A request counts as an asset when its last path segment contains a dot and the path
            // is neither the root nor under the join route. For example, "/assets/app.js" reads
            // public/assets/app.js, while "/rejoindre-equipe/x" or "/foo" fall through to
            // index.html.
            boolean isAssetReq = !"/".equals(path) && !"/rejoindre-equipe".equals(path) && !path.startsWith("/rejoindre-equipe/") && rel.contains(".");
            if (isAssetReq) {
                // The leading slash is stripped so the path joins onto the assets' public/ prefix.
                if (path.startsWith("/")) path = path.substring(1);
                byte[] data = readAssetBytes(path);
                if (data != null) sendHttp(os, 200, mimeForPath(path), data);
                else sendHttp(os, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Other paths get index.html with a meta tag that marks the page as served by this
            // host. String.replace inserts it before every "</head>", and it is prepended when
            // none is found.
            byte[] indexBytes = readAssetBytes("index.html");
            if (indexBytes == null) {
                sendHttp(os, 404, "text/plain", "index.html introuvable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String html = new String(indexBytes, StandardCharsets.UTF_8);
            String inject = "<meta name=\"torleza-wifi-host\" content=\"1\" />";
            if (html.contains("</head>")) html = html.replace("</head>", inject + "</head>");
            else html = inject + html;
            sendHttp(os, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * Merges the snapshot and reloads saved state even when the server is already running, then
     * only returns status in that case. Otherwise it tries ports from the requested one up to nine
     * above it, then lets the OS choose, and starts the accept loop and the UDP responder. A
     * failed UDP bind is ignored. Errors, including invalid snapshot JSON, reject the call.
     */
    @PluginMethod
    public void startWifiServer(PluginCall call) {
        int port = call.getInt("port", 47820);
        String snapshotJson = call.getString("snapshotJson", "{}");
        try {
            synchronized (wifiLock) {
                applySnapshotLocked(snapshotJson);
                loadWifiStateLocked();
                if (wifiRunning.get()) {
                    JSObject out = new JSObject();
                    out.put("json", buildStatusJsonLocked());
                    call.resolve(out);
                    return;
                }
                ServerSocket ss = null;
                // For example, with 47820 through 47829 all taken, the loop ends with ss null and
                // port 0 asks the system for any free port.
                for (int p = port; p < port + 10; p++) {
                    try {
                        ss = new ServerSocket(p);
                        break;
                    } catch (IOException ignored) {
                    }
                }
                if (ss == null) {
                    ss = new ServerSocket(0);
                }
                wifiSocket = ss;
                wifiPort = ss.getLocalPort();
                // The LAN address is detected after binding and reported in status; clients must
                // use the actual wifiPort, which may differ from the requested one.
                wifiIp = detectLanIp();
                wifiRunning.set(true);
                final ServerSocket listener = ss;
                wifiPool = Executors.newCachedThreadPool();
                // Accept loop on the pool. Each client is handed to the current pool while it is
                // live, so connections accepted after shutdown are not served.
                wifiPool.execute(() -> {
                    while (wifiRunning.get() && !listener.isClosed()) {
                        try {
                            Socket client = listener.accept();
                            ExecutorService pool = wifiPool;
                            if (pool != null && !pool.isShutdown()) pool.execute(() -> handleClientSocket(client));
                        } catch (IOException e) {
                            // An accept error while still running is ignored and the loop retries;
                            // after stop it exits.
                            if (!wifiRunning.get()) break;
                        }
                    }
                });

                // Binds UDP 47821 with address reuse. On failure the socket is closed and the
                // exception is rethrown, only to be swallowed by the outer catch, so the server
                // still starts without discovery.
                try {
                    DatagramSocket udpSocket = new DatagramSocket(null);
                    try {
                        udpSocket.setReuseAddress(true);
                        udpSocket.bind(new InetSocketAddress(47821));
                    } catch (IOException e) {
                        udpSocket.close();
                        throw e;
                    }
                    udpDiscoverySocket = udpSocket;
                    wifiPool.execute(() -> {
                        byte[] buf = new byte[512];
                        while (wifiRunning.get() && !udpSocket.isClosed()) {
                            try {
                                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                                udpSocket.receive(dp);
                                String msg = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8).trim();
                                // Expected form is "TORLEZA_DISCOVER|package|code"; a split limit
                                // of -1 keeps empty fields so missing parts read as "".
                                if (!msg.startsWith("TORLEZA_DISCOVER|")) continue;
                                String[] parts = msg.split("\\|", -1);
                                String pkg = parts.length > 1 ? parts[1].trim() : "";
                                String codeReq = parts.length > 2 ? parts[2].trim() : "";
                                String replyStr = null;
                                synchronized (wifiLock) {
                                    boolean match = true;
                                    // A probe matches when its package is empty or equals ours
                                    // ignoring case, and when its code is empty or equals the code
                                    // of any invitation, whatever its status. For example,
                                    // "TORLEZA_DISCOVER||123456" matches only if some invitation
                                    // has code 123456.
                                    if (!pkg.isEmpty() && !identifiantPaquet.isEmpty() && !pkg.equalsIgnoreCase(identifiantPaquet)) match = false;
                                    if (match && !codeReq.isEmpty()) {
                                        match = false;
                                        for (int i = 0; i < invitationsArr.length(); i++) {
                                            JSONObject inv = invitationsArr.optJSONObject(i);
                                            if (inv != null && codeReq.equals(inv.optString("code", ""))) {
                                                match = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (match) {
                                        String ip = detectLanIp();
                                        // Each matching probe re-detects the LAN address and keeps
                                        // the new one unless it is loopback, so the reply reflects
                                        // a network change.
                                        if (!"127.0.0.1".equals(ip)) wifiIp = ip;
                                        replyStr = new JSONObject()
                                                .put("ok", true)
                                                .put("url_base", "http://" + wifiIp + ":" + wifiPort)
                                                .put("pkg", identifiantPaquet)
                                                .put("structure_nom", structureObj.optString("nomOrganisme", "Mon Entreprise"))
                                        .toString();
                                    }
                                }
                                if (replyStr == null) continue;
                                byte[] replyBytes = replyStr.getBytes(StandardCharsets.UTF_8);
                                // The reply goes straight back to the sender's address and port;
                                // non-matching probes get no answer.
                                DatagramPacket responseDp = new DatagramPacket(replyBytes, replyBytes.length, dp.getAddress(), dp.getPort());
                                udpSocket.send(responseDp);
                            } catch (Exception e) {
                                if (!wifiRunning.get()) break;
                            }
                        }
                    });
                } catch (Exception ignored) {
                }

                JSObject out = new JSObject();
                out.put("json", buildStatusJsonLocked());
                call.resolve(out);
            }
        } catch (Exception e) {
            // Port binding, snapshot parsing and other failures in the locked block end up here.
            call.reject("Démarrage serveur Wi-Fi impossible : " + e.getMessage());
        }
    }

    /**
     * Clears the running flag before closing the sockets so the loops treat the resulting
     * exceptions as shutdown, then interrupts pool tasks. Accounts, sessions, invitations and
     * queued mutations stay in memory, so a later start continues with them.
     */
    @PluginMethod
    public void stopWifiServer(PluginCall call) {
        synchronized (wifiLock) {
            wifiRunning.set(false);
            if (udpDiscoverySocket != null) {
                try {
                    udpDiscoverySocket.close();
                } catch (Exception ignored) {
                }
                udpDiscoverySocket = null;
            }
            if (wifiSocket != null) {
                try {
                    wifiSocket.close();
                } catch (Exception ignored) {
                }
                wifiSocket = null;
            }
            if (wifiPool != null) {
                wifiPool.shutdownNow();
                wifiPool = null;
            }
        }
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    /**
     * Returns the same status JSON as start, with active sessions and recent pending requests.
     */
    @PluginMethod
    public void wifiServerStatus(PluginCall call) {
        synchronized (wifiLock) {
            JSObject out = new JSObject();
            out.put("json", buildStatusJsonLocked());
            call.resolve(out);
        }
    }

    /**
     * Merges a new snapshot without touching the server, and rejects on invalid JSON. The reply
     * carries the revision after the increment.
     */
    @PluginMethod
    public void updateWifiSnapshot(PluginCall call) {
        String snapshotJson = call.getString("snapshotJson", "{}");
        try {
            synchronized (wifiLock) {
                applySnapshotLocked(snapshotJson);
                JSObject out = new JSObject();
                out.put("json", new JSONObject().put("ok", true).put("revision", revision).toString());
                call.resolve(out);
            }
        } catch (Exception e) {
            call.reject("Mise à jour snapshot impossible : " + e.getMessage());
        }
    }

    /**
     * Hands the host all queued mutations and swaps in an empty queue, so each mutation is
     * returned once. From then on a snapshot without those changes overwrites them. Accounts and
     * invitations are included only when dirty, and their flags are cleared so later snapshots
     * replace them again.
     */
    @PluginMethod
    public void pullWifiMutations(PluginCall call) {
        try {
            synchronized (wifiLock) {
                JSONObject out = new JSONObject();
                out.put("mutations", pendingMutationsArr);
                pendingMutationsArr = new JSONArray();
                if (comptesDirty) {
                    out.put("comptes_maj", comptesArr);
                    comptesDirty = false;
                }
                if (invitationsDirty) {
                    out.put("invitations_maj", invitationsArr);
                    invitationsDirty = false;
                }
                out.put("sessions", activeSessionsLocked());
                out.put("demandes", pendingJoinRequestsLocked());
                out.put("revision", revision);
                JSObject ret = new JSObject();
                ret.put("json", out.toString());
                call.resolve(ret);
            }
        } catch (Exception e) {
            call.reject("Lecture mutations Wi-Fi impossible : " + e.getMessage());
        }
    }

    /**
     * Host decision on a join request. Refusal marks the request refusee and cancels each
     * invitation with its code. Acceptance needs an active account; the account is given a
     * reconnect secret if it has none, its invitations are consumed and a session is created. The
     * token and secret are stored on the request for the collaborator's next poll. An unknown id
     * changes nothing, and the current status is returned in every case.
     */
    @PluginMethod
    public void decideWifiJoinRequest(PluginCall call) {
        String demandeId = call.getString("demandeId", "").trim();
        // Boolean.TRUE.equals turns a null or missing value into false.
        boolean accepter = Boolean.TRUE.equals(call.getBoolean("accepter", false));
        synchronized (wifiLock) {
            try {
                for (int i = 0; i < demandesArr.length(); i++) {
                    JSONObject d = demandesArr.optJSONObject(i);
                    if (d == null || !demandeId.equals(d.optString("id", ""))) continue;
                    // A refusal is not saved to the state file; requests and invitations are not
                    // part of that file anyway.
                    if (!accepter) {
                        d.put("statut", "refusee");
                        String code = d.optString("code", "");
                        for (int k = 0; k < invitationsArr.length(); k++) {
                            JSONObject invRef = invitationsArr.optJSONObject(k);
                            if (invRef != null && code.equals(invRef.optString("code", ""))) {
                                invRef.put("statut", "annulee");
                                invitationsDirty = true;
                            }
                        }
                        break;
                    }
                    String cid = d.optString("collaborateur_id", "");
                    JSONObject acc = null;
                    for (int j = 0; j < comptesArr.length(); j++) {
                        JSONObject c = comptesArr.optJSONObject(j);
                        if (c != null && cid.equals(c.optString("id", ""))) {
                            acc = c;
                            break;
                        }
                    }
                    // A request whose account is gone or inactive is refused instead of accepted,
                    // without cancelling its invitation.
                    if (acc == null || !acc.optBoolean("actif", false)) {
                        d.put("statut", "refusee");
                        break;
                    }
                    String reconnectSecret = acc.optString("reconnect_secret", "");
                    // The secret is generated once per account and reused on later approvals. The
                    // account is flagged dirty so the host can keep it.
                    if (reconnectSecret.isEmpty()) {
                        reconnectSecret = randomTokenHex();
                        acc.put("reconnect_secret", reconnectSecret);
                        comptesDirty = true;
                    }
                    String code = d.optString("code", "");
                    for (int k = 0; k < invitationsArr.length(); k++) {
                        JSONObject invRef = invitationsArr.optJSONObject(k);
                        if (invRef != null && code.equals(invRef.optString("code", ""))) {
                            invRef.put("statut", "consommee");
                            invitationsDirty = true;
                        }
                    }
                    long now = System.currentTimeMillis();
                    String token = randomTokenHex();
                    JSONObject sess = new JSONObject();
                    sess.put("token", token);
                    sess.put("compte_id", acc.optString("id", ""));
                    sess.put("identifiant", acc.optString("identifiant", ""));
                    sess.put("nom_complet", acc.optString("nom_complet", ""));
                    sess.put("role", acc.optString("role", "operateur"));
                    sess.put("device_label", d.optString("device_label", "Appareil collaborateur"));
                    sess.put("cree_le_ms", now);
                    sess.put("derniere_activite_ms", now);
                    sess.put("expire_le_ms", now + SESSION_MAX_MS);
                    sess.put("revoquee", false);
                    sessionsArr.put(sess);
                    d.put("statut", "acceptee");
                    d.put("token", token);
                    d.put("reconnect_secret", reconnectSecret);
                    persistWifiStateLocked();
                    break;
                }
            } catch (Exception ignored) {
            }
            JSObject out = new JSObject();
            out.put("json", buildStatusJsonLocked());
            call.resolve(out);
        }
    }

    /**
     * Client-side search for a host, run on its own thread so the plugin call returns at once. It
     * sends the probe to several broadcast and gateway addresses on UDP 47821 and resolves with
     * the first raw reply. On timeout or error it tries HTTP GET /api/wifi/info on port 47820 of a
     * few hosts, then resolves with ok false.
     */
    @PluginMethod
    public void discoverWifiMaster(PluginCall call) {
        String pkg = call.getString("pkg", "").trim();
        String code = call.getString("code", "").trim();
        // Réglage (propriété système, liste séparée par des virgules) : remplace les hôtes de découverte ci-dessous.
        String hotesReglage = System.getProperty("torleza.decouverte.hotes");
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                // The socket waits 700 ms for a reply; the timeout exception leads into the HTTP
                // fallback.
                socket.setSoTimeout(700);
                String reqMsg = "TORLEZA_DISCOVER|" + pkg + "|" + code;
                byte[] reqBytes = reqMsg.getBytes(StandardCharsets.UTF_8);
                String currentIp = detectLanIp();
                int lastDot = currentIp.lastIndexOf('.');
                String subnetBroadcast = lastDot > 0 && !"127.0.0.1".equals(currentIp)
                        ? currentIp.substring(0, lastDot) + ".255"
                        : "255.255.255.255";
                // When the system property is set, its comma-separated hosts replace both the
                // probe targets and the HTTP fallback hosts.
                String[] targets = hotesReglage != null ? hotesReglage.split("\\s*,\\s*") : new String[]{
                        "255.255.255.255",
                        subnetBroadcast,                // Broadcast dynamique du réseau actuel
                        "192.168.43.1",                  // Hotspot Android stock
                        "192.168.137.1",                 // Hotspot Windows/ICS
                        "172.20.10.1",                   // Hotspot iOS
                        "192.168.49.1",                  // Wi-Fi Direct / P2P
                        "192.168.1.1",
                        "192.168.0.1",
                        "127.0.0.1"
                };
                for (String target : targets) {
                    try {
                        // Send errors for one target, such as an unresolvable name, are ignored so
                        // the other targets still get the probe.
                        socket.send(new DatagramPacket(reqBytes, reqBytes.length, InetAddress.getByName(target), 47821));
                    } catch (Exception ignored) {}
                }
                byte[] buf = new byte[1024];
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                // Only the first reply is taken and passed to the JavaScript side as an unparsed
                // string.
                socket.receive(dp);
                String reply = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8).trim();
                JSObject out = new JSObject();
                out.put("json", reply);
                call.resolve(out);
            } catch (Exception e) {
                // The fallback only tries fixed port 47820, with 350 ms connect and read limits
                // per host, and accepts any host that answers 200.
                String[] hosts = hotesReglage != null ? hotesReglage.split("\\s*,\\s*") : new String[]{"192.168.43.1", "192.168.137.1", "172.20.10.1", "192.168.49.1", "127.0.0.1"};
                for (String h : hosts) {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL("http://" + h + ":47820/api/wifi/info");
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(350);
                        conn.setReadTimeout(350);
                        if (conn.getResponseCode() == 200) {
                            JSObject out = new JSObject();
                            out.put("json", new JSONObject().put("ok", true).put("url_base", "http://" + h + ":47820").toString());
                            call.resolve(out);
                            return;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
                JSObject out = new JSObject();
                out.put("json", "{\"ok\":false}");
                call.resolve(out);
            }
        }, "torleza-wifi-discover").start();
    }

    /**
     * Host-side revocation of every session whose token matches; the change is saved, and the call
     * resolves ok even when nothing matched.
     */
    @PluginMethod
    public void revokeWifiSession(PluginCall call) {
        String token = call.getString("token", "");
        synchronized (wifiLock) {
            for (int i = 0; i < sessionsArr.length(); i++) {
                JSONObject s = sessionsArr.optJSONObject(i);
                if (s == null) continue;
                if (ctEq(s.optString("token", ""), token)) {
                    try {
                        s.put("revoquee", true);
                    } catch (Exception ignored) {
                    }
                }
            }
            persistWifiStateLocked();
        }
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void getAndroidId(PluginCall call) {
        // Reads the system ANDROID_ID setting for this app; when it is null the fixed fallback
        // string is returned instead.
        String androidId = Settings.Secure.getString(
            getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        JSObject ret = new JSObject();
        ret.put("id", androidId != null ? androidId : "ANDROID-FALLBACK");
        call.resolve(ret);
    }

    /**
     * Ancre d'appareil : préférences partagées, fichier `.torleza_anchor_<pkg>` dans les fichiers internes,
     * plus copies `.torleza_anchor` (dossier <folder>) et `.torleza_anchor_<pkg>` dans les Documents de l'application.
     */
    @PluginMethod
    public void writeAnchor(PluginCall call) {
        // Both the package and folder names go through sanitize, so they cannot add path
        // separators to the file names built from them.
        String pkg = sanitize(call.getString("pkg"), "com.torleza.app");
        String folder = sanitize(call.getString("folder"), "TORLEZA");
        String content = call.getString("content", "");
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("torleza_anchor_store", Context.MODE_PRIVATE);
            // apply() saves preferences asynchronously; if a later file write throws, the call
            // rejects even though the preference may already hold the new content.
            prefs.edit().putString("anchor_" + pkg, content).apply();
            File pkgAnchor = new File(getContext().getFilesDir(), ".torleza_anchor_" + pkg);
            try (FileOutputStream fos = new FileOutputStream(pkgAnchor)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // The two copies in the app's external Documents directory are skipped when that
            // storage is unavailable, and the call still resolves.
            File baseAncres = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (baseAncres != null) {
                File dir = new File(baseAncres, folder);
                if (!dir.exists()) dir.mkdirs();
                File anchor = new File(dir, ".torleza_anchor");
                try (FileOutputStream fos = new FileOutputStream(anchor)) {
                    fos.write(content.getBytes(StandardCharsets.UTF_8));
                }
                try (FileOutputStream fos2 = new FileOutputStream(new File(baseAncres, ".torleza_anchor_" + pkg))) {
                    fos2.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Ancre non écrite: " + e.getMessage());
        }
    }

    /**
     * Gathers every non-empty anchor value in a fixed order: shared preference, internal file, the
     * copy in the named folder, then the external package file. Duplicates are kept. content is
     * the first one found, or "" when none exists; unreadable files are skipped.
     */
    @PluginMethod
    public void readAnchor(PluginCall call) {
        String pkg = sanitize(call.getString("pkg"), "com.torleza.app");
        String folder = sanitize(call.getString("folder"), "TORLEZA");
        JSONArray anchors = new JSONArray();
        String primary = "";
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("torleza_anchor_store", Context.MODE_PRIVATE);
            String stored = prefs.getString("anchor_" + pkg, "");
            if (stored != null && !stored.trim().isEmpty()) {
                anchors.put(stored.trim());
                primary = stored.trim();
            }
        } catch (Exception ignored) {
        }
        File baseAncres = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File[] candidates = new File[]{
                new File(getContext().getFilesDir(), ".torleza_anchor_" + pkg),
                baseAncres != null ? new File(new File(baseAncres, folder), ".torleza_anchor") : null,
                baseAncres != null ? new File(baseAncres, ".torleza_anchor_" + pkg) : null
        };
        for (File candidate : candidates) {
            if (candidate == null || !candidate.exists() || !candidate.isFile()) continue;
            try (FileInputStream fis = new FileInputStream(candidate)) {
                // Reads at most the file's length in one call and trims the text; an empty or
                // whitespace-only file adds nothing.
                byte[] bytes = new byte[(int) candidate.length()];
                int n = fis.read(bytes);
                if (n > 0) {
                    String val = new String(bytes, 0, n, StandardCharsets.UTF_8).trim();
                    if (!val.isEmpty()) {
                        anchors.put(val);
                        if (primary.isEmpty()) primary = val;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        JSObject ret = new JSObject();
        ret.put("content", primary);
        ret.put("anchors", anchors);
        call.resolve(ret);
    }

    /**
     * Enregistre un document dans Documents/<folder>/<filename> (via MediaStore sur API 29+)
     * et en garde une copie dans le dossier Documents propre à l'application.
     */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // The filename and folder are sanitized, but the MIME type is used as given; invalid
        // base64 throws and rejects the call.
        String filename = sanitize(call.getString("filename"), "document-torleza.pdf");
        String mimeType = call.getString("mimeType", "application/pdf");
        String base64 = call.getString("base64", "");
        String folder = sanitize(call.getString("folder"), "TORLEZA");
        boolean openAfter = Boolean.TRUE.equals(call.getBoolean("openAfter", false));

        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            String displayPath = "";
            Uri publicUri = null;
            // On API 29 and newer the document is inserted through MediaStore under
            // Documents/folder. The public URI and display path are set only when the stream
            // opened, so a failed insert falls back to the private copy's path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + folder);
                Uri collection = MediaStore.Files.getContentUri("external");
                Uri uri = getContext().getContentResolver().insert(collection, values);
                if (uri != null) {
                    try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                        if (os != null) {
                            os.write(data);
                            os.flush();
                            publicUri = uri;
                            displayPath = "Documents/" + folder + "/" + filename;
                        }
                    }
                }
            }
            // A private copy is written on every call, under the app's external Documents folder
            // or the cache when external storage is absent.
            File privateDir;
            File baseDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (baseDir != null) {
                privateDir = new File(baseDir, folder);
            } else {
                privateDir = new File(getContext().getCacheDir(), folder);
            }
            if (!privateDir.exists()) {
                privateDir.mkdirs();
            }
            File outFile = new File(privateDir, filename);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(data);
            }
            if (displayPath.isEmpty()) {
                displayPath = outFile.getAbsolutePath();
            }
            Uri viewUri = publicUri;
            if (viewUri == null) {
                // Without a MediaStore URI, the private file is shared through FileProvider with
                // authority packageName plus ".fileprovider"; getUriForFile throws if the provider
                // does not cover that path.
                viewUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    outFile
                );
            }
            if (openAfter && viewUri != null) {
                final Uri finalUri = viewUri;
                // Opening runs later on the UI thread and its errors are ignored; the call
                // resolves with the path without waiting for it.
                getActivity().runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(finalUri, mimeType);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getContext().startActivity(Intent.createChooser(intent, "Ouvrir " + filename));
                    } catch (Exception ignored) {
                    }
                });
            }
            JSObject ret = new JSObject();
            ret.put("path", displayPath);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Enregistrement impossible : " + e.getMessage());
        }
    }

    /** Impression A4 — ouvre le dialogue d'impression Android (PrintManager). */
    @PluginMethod
    public void printPdf(PluginCall call) {
        // Writes the decoded PDF to the cache and hands the print framework an adapter that
        // streams that file. The call resolves once the print dialog has been requested, not when
        // printing ends.
        String filename = sanitize(call.getString("filename"), "document-torleza.pdf");
        String base64 = call.getString("base64", "");
        String jobName = call.getString("jobName", "Document TORLEZA");
        String orientation = call.getString("orientation", "portrait");
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            File pdfFile = new File(getContext().getCacheDir(), filename);
            try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                fos.write(data);
            }
            getActivity().runOnUiThread(() -> {
                PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                if (printManager == null) {
                    call.reject("Service d'impression Android indisponible.");
                    return;
                }
                PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(
                        android.print.PrintAttributes oldAttributes,
                        android.print.PrintAttributes newAttributes,
                        android.os.CancellationSignal cancellationSignal,
                        LayoutResultCallback callback,
                        Bundle metadata
                    ) {
                        // Layout does no pagination: page count is reported unknown and the
                        // content is flagged as changed.
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdfFile.getName())
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                            .build();
                        callback.onLayoutFinished(info, true);
                    }

                    @Override
                    public void onWrite(
                        PageRange[] pages,
                        ParcelFileDescriptor destination,
                        android.os.CancellationSignal cancellationSignal,
                        WriteResultCallback callback
                    ) {
                        // Copies the PDF in 8 KiB chunks, checking for cancellation before each
                        // write. It reports all pages whatever range was requested, and IO errors
                        // fail the write.
                        try (InputStream in = new FileInputStream(pdfFile);
                             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                if (cancellationSignal.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                out.write(buf, 0, n);
                            }
                            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                        } catch (IOException e) {
                            callback.onWriteFailed(e.getMessage());
                        }
                    }
                };
                // Orientation is chosen only by the word "landscape", ignoring case; any other
                // value prints portrait A4.
                android.print.PrintAttributes.MediaSize mediaSize =
                    "landscape".equalsIgnoreCase(orientation)
                        ? android.print.PrintAttributes.MediaSize.ISO_A4.asLandscape()
                        : android.print.PrintAttributes.MediaSize.ISO_A4;
                android.print.PrintAttributes attrs = new android.print.PrintAttributes.Builder()
                    .setMediaSize(mediaSize)
                    .build();
                printManager.print(jobName, adapter, attrs);
                call.resolve();
            });
        } catch (Exception e) {
            call.reject("Impression impossible : " + e.getMessage());
        }
    }

    /**
     * Exact string match against eight URLs: two host forms, two URL styles and two actions. Any
     * extra query or trailing character is refused.
     */
    private boolean estUrlGuichetAutorisee(String url) {
        return "https://www.vendor.example/wp-json/vendor/v2/licence/activer".equals(url)
                || "https://www.vendor.example/index.php?rest_route=/vendor/v2/licence/activer".equals(url)
                || "https://vendor.example/wp-json/vendor/v2/licence/activer".equals(url)
                || "https://vendor.example/index.php?rest_route=/vendor/v2/licence/activer".equals(url)
                || "https://www.vendor.example/wp-json/vendor/v2/licence/transferer".equals(url)
                || "https://www.vendor.example/index.php?rest_route=/vendor/v2/licence/transferer".equals(url)
                || "https://vendor.example/wp-json/vendor/v2/licence/transferer".equals(url)
                || "https://vendor.example/index.php?rest_route=/vendor/v2/licence/transferer".equals(url);
    }

    /** Envoie une requête POST JSON au guichet de licence autorisé, sur un thread dédié. */
    @PluginMethod
    public void postGuichetLicence(PluginCall call) {
        // Posts the given body to an allowed licence URL on a background thread and reports the
        // HTTP status and response text. Network or IO errors also resolve, not reject, with
        // status 0 and the exception in error, so callers must check status.
        String url = call.getString("url", "");
        String body = call.getString("body", "{}");
        if (!estUrlGuichetAutorisee(url)) {
            call.reject("Destination non autorisée (isolation réseau TORLEZA UNI-29/UNI-31).");
            return;
        }
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                // Redirects are not followed, so a 3xx comes back as its status with the response
                // body.
                conn.setInstanceFollowRedirects(false);
                conn.setDoOutput(true);
                conn.setRequestProperty("User-Agent", "TORLEZA-App/2.0");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                    os.flush();
                }
                int code = conn.getResponseCode();
                // Codes 200 to 399 read the normal stream and others the error stream, which can
                // be null; the body is then left empty.
                InputStream in = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();
                String responseBody = "";
                if (in != null) {
                    try (InputStream is = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = is.read(buf)) > 0) {
                            bos.write(buf, 0, n);
                        }
                        responseBody = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                    }
                }
                JSObject res = new JSObject();
                res.put("status", code);
                res.put("body", responseBody);
                res.put("error", "");
                call.resolve(res);
            } catch (Exception e) {
                JSObject err = new JSObject();
                err.put("status", 0);
                err.put("body", "");
                err.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                call.resolve(err);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }, "torleza-licence-http").start();
    }

    /** Vérifie que l'URL du manifeste de mise à jour fait partie des destinations autorisées. */
    private boolean estUrlManifesteMajAutorisee(String url) {
        // Prefix match, so query strings after an allowed manifest path are accepted; null is
        // refused.
        if (url == null) return false;
        return url.startsWith("https://www.vendor.example/wp-json/vendor/v2/update/manifest")
                || url.startsWith("https://www.vendor.example/index.php?rest_route=/vendor/v2/update/manifest")
                || url.startsWith("https://vendor.example/wp-json/vendor/v2/update/manifest")
                || url.startsWith("https://vendor.example/index.php?rest_route=/vendor/v2/update/manifest");
    }

    private boolean estUrlBinaireMajAutorisee(String url) {
        if (url == null) return false;
        // Accepts any path on the two allowed hosts, as long as it uses https.
        return url.startsWith("https://www.vendor.example/") || url.startsWith("https://vendor.example/");
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks and returns 64 lowercase hex characters,
     * the same form as the expected values after lower-casing.
     */
    private String sha256FileHex(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
        }
        byte[] h = md.digest();
        StringBuilder sb = new StringBuilder(64);
        for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    @PluginMethod
    public void getUpdateManifest(PluginCall call) {
        String url = call.getString("url", "");
        if (!estUrlManifesteMajAutorisee(url)) {
            call.reject("Destination manifeste non autorisée (UNI-33).");
            return;
        }
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "TORLEZA-App/2.1");
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                InputStream in = (code >= 200 && code < 400)
                        ? conn.getInputStream()
                        : conn.getErrorStream();
                String responseBody = "";
                if (in != null) {
                    try (InputStream is = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                        responseBody = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                    }
                }
                JSObject res = new JSObject();
                res.put("status", code);
                res.put("body", responseBody);
                res.put("error", "");
                call.resolve(res);
            } catch (Exception e) {
                JSObject err = new JSObject();
                err.put("status", 0);
                err.put("body", "");
                err.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                call.resolve(err);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "torleza-update-manifest").start();
    }

    /**
     * Runs on the UI thread. From Android 8, if the app may not install packages, it opens that
     * permission screen and resolves with launched false, permissionRequired true and the APK
     * path, so the caller can retry later with installVerifiedApk. Otherwise it opens the system
     * installer through a FileProvider URI.
     */
    private void lancerIntentInstallationApk(File outFile, PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !getContext().getPackageManager().canRequestPackageInstalls()) {
                    Intent settings = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName())
                    );
                    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(settings);
                    JSObject perm = new JSObject();
                    perm.put("ok", true);
                    perm.put("launched", false);
                    perm.put("permissionRequired", true);
                    perm.put("path", outFile.getAbsolutePath());
                    perm.put("message", "Activez l'autorisation d'installation puis appuyez sur Lancer l'installation maintenant.");
                    call.resolve(perm);
                    return;
                }
                Uri apkUri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        outFile
                );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(intent);
                JSObject ok = new JSObject();
                ok.put("ok", true);
                ok.put("launched", true);
                ok.put("permissionRequired", false);
                ok.put("path", outFile.getAbsolutePath());
                ok.put(
                        "message",
                        "Fenêtre d'installation Android ouverte. Vos données et votre licence active sont conservées."
                );
                call.resolve(ok);
            } catch (Exception e) {
                call.reject("Ouverture de l'installeur Android impossible : " + e.getMessage());
            }
        });
    }

    /** Téléchargement APK sur un thread dédié, avec progression et contrôle SHA‑256 obligatoire avant installation. */
    @PluginMethod
    public void downloadAndInstallUpdate(PluginCall call) {
        // Checks the URL allowlist and requires a 64-character expected hash, lower-cased and
        // compared with ctEq, before any network work. The file is hashed while it downloads.
        String url = call.getString("url", "");
        String filename = sanitize(call.getString("filename"), "torleza-update.apk");
        String expectedSha = call.getString("expectedSha256", "").trim().toLowerCase(Locale.US);
        if (!estUrlBinaireMajAutorisee(url)) {
            call.reject("Destination de téléchargement non autorisée (UNI-33).");
            return;
        }
        if (expectedSha.length() != 64) {
            call.reject("Empreinte SHA-256 attendue invalide.");
            return;
        }
        new Thread(() -> {
            HttpURLConnection conn = null;
            File outFile = null;
            try {
                File baseDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                // Updates go in an updates folder under external Documents, or under the cache
                // when that is unavailable; any previous file of the same name is deleted first.
                File updDir = new File(baseDir != null ? baseDir : getContext().getCacheDir(), "updates");
                if (!updDir.exists()) updDir.mkdirs();
                // The .apk extension is added when missing.
                String fn = filename.endsWith(".apk") ? filename : filename + ".apk";
                outFile = new File(updDir, fn);
                if (outFile.exists()) outFile.delete();

                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "TORLEZA-App/2.1");
                int code = conn.getResponseCode();
                // Any non-2xx code rejects before a file is created.
                if (code < 200 || code >= 300) {
                    call.reject("Téléchargement interrompu (code HTTP " + code + "). Appuyez sur Réessayer.");
                    return;
                }
                long total = conn.getContentLengthLong();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long received = 0;
                long lastEmit = 0;
                try (InputStream in = conn.getInputStream();
                        FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        md.update(buf, 0, n);
                        received += n;
                        long now = System.currentTimeMillis();
                        // Progress events are sent at most every 120 ms. The percentage is capped
                        // at 98 until verification passes and is fixed at 55 when the length is
                        // unknown. For example, 1000000 of 2000000 bytes gives 50.
                        if (now - lastEmit >= 120) {
                            JSObject prog = new JSObject();
                            int pct = total > 0 ? (int) Math.min(98, (100 * received) / total) : 55;
                            prog.put("pct", pct);
                            prog.put("receivedBytes", received);
                            prog.put("totalBytes", total > 0 ? total : 0L);
                            notifyListeners("updateProgress", prog);
                            lastEmit = now;
                        }
                    }
                    fos.flush();
                }
                byte[] digest = md.digest();
                StringBuilder hex = new StringBuilder(64);
                for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 0xff));
                // A hash mismatch, or a file under 1024 bytes, deletes the download and rejects.
                // Only a verified file gets the final 100 event and reaches the installer.
                if (!ctEq(hex.toString(), expectedSha) || received < 1024) {
                    outFile.delete();
                    call.reject("Contrôle SHA-256 refusé : fichier endommagé supprimé automatiquement. Vos données sont intactes.");
                    return;
                }
                JSObject prog = new JSObject();
                prog.put("pct", 100);
                prog.put("receivedBytes", received);
                prog.put("totalBytes", received);
                notifyListeners("updateProgress", prog);

                lancerIntentInstallationApk(outFile, call);
            } catch (Exception e) {
                // Any exception removes the partial file so no unverified APK is left behind for
                // installVerifiedApk.
                if (outFile != null && outFile.exists()) outFile.delete();
                call.reject("Téléchargement interrompu : " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "torleza-update-download").start();
    }

    /**
     * Re-hashes an already downloaded file at the caller's path before installing it. On mismatch,
     * including an empty expected hash, the file is deleted and the call rejects.
     */
    @PluginMethod
    public void installVerifiedApk(PluginCall call) {
        String path = call.getString("path", "");
        String expectedSha = call.getString("expectedSha256", "").trim().toLowerCase(Locale.US);
        try {
            File f = new File(path);
            if (!f.exists() || !f.isFile()) {
                call.reject("Fichier de mise à jour introuvable. Relancez le téléchargement.");
                return;
            }
            String actual = sha256FileHex(f);
            if (!ctEq(actual, expectedSha)) {
                f.delete();
                call.reject("Contrôle SHA-256 refusé : fichier supprimé.");
                return;
            }
            lancerIntentInstallationApk(f, call);
        } catch (Exception e) {
            call.reject("Installation impossible : " + e.getMessage());
        }
    }

    /** Ouvre uniquement les liens externes autorisés. */
    @PluginMethod
    public void openWhatsApp(PluginCall call) {
        // Accepts only URLs starting with one of three fixed https prefixes; anything else is
        // rejected before any intent is built.
        String url = call.getString("url", "");
        if (!url.startsWith("https://wa.me/") && !url.startsWith("https://boutique.vendor.example/") && !url.startsWith("https://www.vendor.example/")) {
            call.reject("Lien externe non autorisé.");
            return;
        }
        // The intent must be started from the UI thread; failures such as no matching app reject
        // the call.
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                call.reject("Impossible d'ouvrir le lien externe : " + e.getMessage());
            }
        });
    }
}
