/*
 * Drives the collaboration server end to end: the plugin starts it with an owner snapshot, plain
 * HTTP requests play collaborator devices joining with invitation codes, signing in, reading the
 * snapshot and posting mutations, and plugin calls play the owner deciding join requests, pushing
 * new snapshots and pulling the collected changes. Each test starts from SNAPSHOT and stops the
 * server afterwards; one test writes the state file beforehand to seed sessions. Assertions cover
 * ports, invitation statuses, lockout, roles, version conflicts, licence rules and the served web
 * app.
 */
package com.torleza.groupe_musiciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiServerTest {

    /**
     * Three active accounts, one per role; the invitations cover every status checked below. Codes
     * marked express go through an owner decision, and 666666 expired 1000 ms after the epoch, so
     * it is already past.
     */
    private static final String SNAPSHOT = """
            {"identifiant_paquet":"com.torleza.groupe_musiciens","etat_licence":"DECOUVERTE_ACTIVE","forfait":"DECOUVERTE",
             "structure":{"nomOrganisme":"Les Musiciens du Port"},
             "comptes":[
              {"id":"c1","identifiant":"alice","actif":true,"role":"gestionnaire","sel_hex":"a1","pin_hash_hex":"p1","mot_de_passe_hash_hex":"m1","premier_acces":false},
              {"id":"c2","identifiant":"bob","actif":true,"role":"operateur","sel_hex":"b2","pin_hash_hex":"p2","mot_de_passe_hash_hex":"","premier_acces":true},
              {"id":"c3","identifiant":"carl","actif":true,"role":"lecteur","sel_hex":"c3","pin_hash_hex":"p3","mot_de_passe_hash_hex":"","premier_acces":false}],
             "invitations":[
              {"code":"111111","collaborateur_id":"c2","statut":"active"},
              {"code":"222222","collaborateur_id":"c1","statut":"active","express":true},
              {"code":"333333","collaborateur_id":"c3","statut":"active","express":true},
              {"code":"444444","collaborateur_id":"c3","statut":"consommee"},
              {"code":"555555","collaborateur_id":"c3","statut":"annulee"},
              {"code":"666666","collaborateur_id":"c3","statut":"active","expire_le_ms":1000}],
             "tables":{"concerts":[{"id":"k1","titre":"Fête","version_enregistrement":1}]}}""";

    /**
     * Not final: the restart test swaps in a new WebCode.
     */
    private WebCode web = new WebCode();
    /**
     * Set by start to the port the server actually bound.
     */
    private int port;

    @After
    public void stop() throws Exception {
        web.call("stopWifiServer");
    }

    private JSONObject start(JSONObject snapshot) throws Exception {
        // Always asks for 47820; the answer tells which port was used.
        JSONObject status = web.json("startWifiServer", "port", 47820, "snapshotJson", snapshot.toString());
        port = status.getInt("port");
        return status;
    }

    private WebCode.Reply http(String method, String path, String token, String body) throws Exception {
        return WebCode.http(method, port, path, token, body);
    }

    /**
     * Returns only the token, so a failed sign-in fails on getString rather than on a status
     * check.
     */
    private String login(String identifiant, String pin, String mdp) throws Exception {
        return http("POST", "/api/wifi/login", null, new JSONObject().put("identifiant", identifiant).put("pin_hash_hex", pin)
                .put("mot_de_passe_hash_hex", mdp).toString()).json().getString("token");
    }

    private WebCode.Reply mutate(String token, String mutation) throws Exception {
        return http("POST", "/api/wifi/mutate", token, mutation);
    }

    /**
     * Finds a code in the owner's pulled invitation updates; null when that code has no update.
     */
    private String invitationStatus(JSONObject pulled, String code) throws Exception {
        JSONArray invitations = pulled.getJSONArray("invitations_maj");
        for (int i = 0; i < invitations.length(); i++) {
            if (code.equals(invitations.getJSONObject(i).getString("code"))) return invitations.getJSONObject(i).getString("statut");
        }
        return null;
    }

    @Test
    public void serverStartsOnTheNextFreePortReportsItsStatusAndStops() throws Exception {
        // Holding 47820 makes the server take the next port, 47821, and the base URL follows it.
        try (ServerSocket taken = new ServerSocket(47820)) {
            JSONObject status = start(new JSONObject(SNAPSHOT));
            assertTrue(status.getBoolean("actif"));
            assertEquals(47821, port);
            assertTrue(status.getString("url_base").endsWith(":47821"));
        }
        // The socket is closed by now; the server keeps answering on 47821.
        assertEquals("Les Musiciens du Port", http("GET", "/api/wifi/info", null, null).json().getString("structure_nom"));
        assertTrue(web.json("wifiServerStatus").getBoolean("actif"));
        web.call("stopWifiServer");
        assertFalse(web.json("wifiServerStatus").getBoolean("actif"));
    }

    @Test
    public void collaboratorJoinsDirectlyOrOnceTheOwnerAcceptsTheRequest() throws Exception {
        start(new JSONObject(SNAPSHOT));
        // A code without express joins at once and returns the account's salt and first-access
        // flag.
        JSONObject direct = http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"111111\"}").json();
        assertEquals("b2", direct.getString("sel_hex"));
        assertTrue(direct.getBoolean("premier_acces"));

        // An express code returns only a request id; the request shows in the owner's status and
        // stays en_attente until decided.
        String demande = http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"222222\"}").json().getString("demande_id");
        assertEquals(demande, web.json("wifiServerStatus").getJSONArray("demandes").getJSONObject(0).getString("id"));
        assertEquals("en_attente", http("GET", "/api/wifi/statut-demande?demande_id=" + demande, null, null).json().getString("statut"));
        web.call("decideWifiJoinRequest", "demandeId", demande, "accepter", true);
        JSONObject accepted = http("GET", "/api/wifi/statut-demande?demande_id=" + demande, null, null).json();
        assertEquals("acceptee", accepted.getString("statut"));
        // Acceptance hands out a 64-character reconnect secret and a token that already reads the
        // snapshot.
        assertEquals(64, accepted.getString("reconnect_secret").length());
        assertEquals(200, http("GET", "/api/wifi/snapshot", accepted.getString("token"), null).status());

        String refused = http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"333333\"}").json().getString("demande_id");
        web.call("decideWifiJoinRequest", "demandeId", refused, "accepter", false);
        assertEquals("refusee", http("GET", "/api/wifi/statut-demande?demande_id=" + refused, null, null).json().getString("statut"));

        // Trace of the three codes: the direct join leaves 111111 reservee, the accepted request
        // consumes 222222, the refused one cancels 333333.
        JSONObject pulled = web.json("pullWifiMutations");
        assertEquals("reservee", invitationStatus(pulled, "111111"));
        assertEquals("consommee", invitationStatus(pulled, "222222"));
        assertEquals("annulee", invitationStatus(pulled, "333333"));
    }

    @Test
    public void unknownUsedCancelledAndExpiredCodesAreRefused() throws Exception {
        start(new JSONObject(SNAPSHOT));
        // An unknown code gives 404; used and cancelled codes are refused with their own message.
        assertEquals(404, http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"999999\"}").status());
        assertTrue(http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"444444\"}").body().contains("déjà été utilisé"));
        assertTrue(http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"555555\"}").body().contains("annulée"));
        WebCode.Reply expired = http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"666666\"}");
        assertEquals(400, expired.status());
        assertTrue(expired.body().contains("expiré"));
        // Trying the expired code also marks it expiree in the owner's pull.
        assertEquals("expiree", invitationStatus(web.json("pullWifiMutations"), "666666"));
    }

    @Test
    public void collaboratorSignsInSetsNewSecretsOnFirstAccessAndReconnects() throws Exception {
        start(new JSONObject(SNAPSHOT));
        // Identifiant lookup ignores case: Bob finds bob's salt.
        JSONObject salt = http("GET", "/api/wifi/salt?identifiant=Bob", null, null).json();
        assertEquals("b2", salt.getString("sel_hex"));
        assertTrue(salt.getBoolean("premier_acces"));
        assertEquals(401, http("POST", "/api/wifi/login", null, "{\"identifiant\":\"bob\",\"pin_hash_hex\":\"faux\"}").status());
        // The right PIN on first access without new secrets gives 400 instead of a token.
        assertEquals(400, http("POST", "/api/wifi/login", null, "{\"identifiant\":\"bob\",\"pin_hash_hex\":\"p2\"}").status());
        // First access sends the invitation code plus a new salt, PIN hash and password hash.
        WebCode.Reply first = http("POST", "/api/wifi/login", null, "{\"identifiant\":\"bob\",\"pin_hash_hex\":\"p2\",\"code_invite\":\"111111\","
                + "\"nouveau_sel_hex\":\"b9\",\"nouveau_pin_hash_hex\":\"p9\",\"nouveau_mdp_hash_hex\":\"m9\"}");
        assertEquals(200, first.status());
        // The returned account hides the PIN hash as an empty string.
        assertEquals("", first.json().getJSONObject("compte").getString("pin_hash_hex"));
        // Bob now has a password hash, so the new PIN alone gives 401, while both together give a
        // 64-character token.
        assertEquals(401, http("POST", "/api/wifi/login", null, "{\"identifiant\":\"bob\",\"pin_hash_hex\":\"p9\"}").status());
        assertEquals(64, login("bob", "p9", "m9").length());
        JSONObject pulled = web.json("pullWifiMutations");
        // Index 1 is bob, following the order of comptes; the owner sees the new PIN and
        // premier_acces cleared.
        JSONObject bob = pulled.getJSONArray("comptes_maj").getJSONObject(1);
        assertEquals("p9", bob.getString("pin_hash_hex"));
        assertFalse(bob.getBoolean("premier_acces"));
        // The code sent at first access ends as consommee.
        assertEquals("consommee", invitationStatus(pulled, "111111"));

        String demande = http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"222222\"}").json().getString("demande_id");
        web.call("decideWifiJoinRequest", "demandeId", demande, "accepter", true);
        String secret = http("GET", "/api/wifi/statut-demande?demande_id=" + demande, null, null).json().getString("reconnect_secret");
        // Trace: the accepted request's secret reconnects alice to a working token; a wrong secret
        // gives 401.
        String token = http("POST", "/api/wifi/reconnexion", null, "{\"identifiant\":\"alice\",\"reconnect_secret\":\"" + secret + "\"}").json().getString("token");
        assertEquals(200, http("GET", "/api/wifi/snapshot", token, null).status());
        assertEquals(401, http("POST", "/api/wifi/reconnexion", null, "{\"identifiant\":\"alice\",\"reconnect_secret\":\"faux\"}").status());
    }

    @Test
    public void fiveWrongSecretsInARowLockTheIdentifiant() throws Exception {
        start(new JSONObject(SNAPSHOT));
        String carlWrongPin = "{\"identifiant\":\"carl\",\"pin_hash_hex\":\"faux\"}";
        String aliceWrongPassword = "{\"identifiant\":\"alice\",\"pin_hash_hex\":\"p1\",\"mot_de_passe_hash_hex\":\"faux\"}";
        // Four failures then the right PIN still sign in; five more failures all give 401, which
        // only holds if the success reset the count, since without a reset the second of them
        // would already follow five failures.
        for (int i = 0; i < 4; i++) assertEquals(401, http("POST", "/api/wifi/login", null, carlWrongPin).status());
        assertEquals(64, login("carl", "p3", "").length());
        for (int i = 0; i < 5; i++) assertEquals(401, http("POST", "/api/wifi/login", null, carlWrongPin).status());
        // After five failures in a row even the right PIN gets 429.
        WebCode.Reply locked = http("POST", "/api/wifi/login", null, "{\"identifiant\":\"carl\",\"pin_hash_hex\":\"p3\"}");
        assertEquals(429, locked.status());
        assertTrue(locked.body().contains("Trop de tentatives"));

        assertEquals(64, login("alice", "p1", "m1").length());
        // A wrong password counts the same way for alice.
        for (int i = 0; i < 5; i++) assertEquals(401, http("POST", "/api/wifi/login", null, aliceWrongPassword).status());
        assertEquals(429, http("POST", "/api/wifi/login", null, "{\"identifiant\":\"alice\",\"pin_hash_hex\":\"p1\",\"mot_de_passe_hash_hex\":\"m1\"}").status());
    }

    @Test
    public void collaboratorWritesAndTheOwnerPullsTheMutationsOnce() throws Exception {
        start(new JSONObject(SNAPSHOT));
        String alice = login("alice", "p1", "m1");
        assertEquals("Fête", http("GET", "/api/wifi/snapshot", alice, null).json().getJSONObject("tables").getJSONArray("concerts").getJSONObject(0).getString("titre"));
        // A new record comes back with version_enregistrement 1.
        JSONObject record = mutate(alice, "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"op1\",\"record\":{\"id\":\"k2\",\"titre\":\"Bal\"}}").json().getJSONObject("record");
        assertEquals(1, record.getInt("version_enregistrement"));
        assertEquals(200, mutate(alice, "{\"type\":\"delete\",\"table\":\"concerts\",\"op_uuid\":\"op2\",\"id\":\"k1\"}").status());
        JSONObject snapshot = http("GET", "/api/wifi/snapshot", alice, null).json();
        assertEquals("k2", snapshot.getJSONObject("tables").getJSONArray("concerts").getJSONObject(0).getString("id"));
        // Deleting k1 removes it from tables and lists it in tombstones.
        assertEquals("k1", snapshot.getJSONArray("tombstones").getJSONObject(0).getString("id"));
        // The owner gets both mutations, attributed to alice, and a second pull returns none, so
        // each mutation is pulled once.
        JSONArray mutations = web.json("pullWifiMutations").getJSONArray("mutations");
        assertEquals(2, mutations.length());
        assertEquals("alice", mutations.getJSONObject(1).getString("utilisateur"));
        assertEquals(0, web.json("pullWifiMutations").getJSONArray("mutations").length());
        // Without a token a mutation gets 401.
        assertEquals(401, mutate(null, "{\"type\":\"delete\",\"table\":\"concerts\",\"op_uuid\":\"op3\",\"id\":\"k2\"}").status());
    }

    @Test
    public void rolesVersionConflictsForceAndRepeatedOperations() throws Exception {
        start(new JSONObject(SNAPSHOT));
        String alice = login("alice", "p1", "m1");
        String carl = login("carl", "p3", "");
        // Trace: a lecteur cannot write (403); after the owner makes carl operateur, his upsert on
        // k1 at base 1 passes and raises it to version 2, but a delete stays 403 for that role.
        assertEquals(403, mutate(carl, "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"c1\",\"record\":{\"id\":\"k9\"}}").status());
        web.json("updateWifiSnapshot", "snapshotJson", SNAPSHOT.replace("\"lecteur\"", "\"operateur\""));
        assertEquals(200, mutate(carl, "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"c2\",\"base_version\":1,\"record\":{\"id\":\"k1\",\"titre\":\"A\"}}").status());
        assertEquals(403, mutate(carl, "{\"type\":\"delete\",\"table\":\"concerts\",\"op_uuid\":\"c3\",\"id\":\"k1\"}").status());

        // alice still bases on version 1, so she gets 409 with the current record, titled A.
        WebCode.Reply conflict = mutate(alice, "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"a1\",\"base_version\":1,\"record\":{\"id\":\"k1\",\"titre\":\"B\"}}");
        assertEquals(409, conflict.status());
        assertEquals("A", conflict.json().getJSONObject("current").getString("titre"));
        // force overrides the check and the version goes from 2 to 3.
        WebCode.Reply forced = mutate(alice, "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"a2\",\"base_version\":1,\"force\":true,\"record\":{\"id\":\"k1\",\"titre\":\"B\"}}");
        assertEquals(3, forced.json().getJSONObject("record").getInt("version_enregistrement"));
        // Repeating op_uuid a2 answers idempotent and changes nothing: the title stays B, not C.
        assertTrue(mutate(alice, "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"a2\",\"record\":{\"id\":\"k1\",\"titre\":\"C\"}}").json().getBoolean("idempotent"));
        assertEquals("B", http("GET", "/api/wifi/snapshot", alice, null).json().getJSONObject("tables").getJSONArray("concerts").getJSONObject(0).getString("titre"));
    }

    @Test
    public void ownerSnapshotKeepsUnpulledMutationsAndRevokesInactiveAccounts() throws Exception {
        start(new JSONObject(SNAPSHOT));
        String alice = login("alice", "p1", "m1");
        String carl = login("carl", "p3", "");
        mutate(alice, "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"op1\",\"record\":{\"id\":\"k2\",\"titre\":\"Bal\"}}");
        // The owner's new snapshot has neither alice's k2 nor carl as active.
        JSONObject owner = new JSONObject(SNAPSHOT);
        owner.getJSONArray("comptes").getJSONObject(2).put("actif", false);
        web.json("updateWifiSnapshot", "snapshotJson", owner.toString());
        // k2 is still served next to k1, since alice's mutation was never pulled.
        assertEquals(2, http("GET", "/api/wifi/snapshot", alice, null).json().getJSONObject("tables").getJSONArray("concerts").length());
        // carl's session is revoked, leaving one session, alice's.
        assertTrue(http("GET", "/api/wifi/snapshot", carl, null).body().contains("révoquée"));
        assertEquals(1, web.json("wifiServerStatus").getJSONArray("sessions").length());
    }

    @Test
    public void sessionsEndByLogoutRevocationOrExpiryAndSurviveARestart() throws Exception {
        long now = System.currentTimeMillis();
        // Seeded sessions: inactive was last active 301 s ago, just past 300 s, and perimee
        // expired 1 ms ago.
        JSONObject state = new JSONObject().put("sessions", new JSONArray()
                .put(new JSONObject().put("token", "inactive").put("compte_id", "c1").put("derniere_activite_ms", now - 301_000).put("expire_le_ms", now + 3_600_000))
                .put(new JSONObject().put("token", "perimee").put("compte_id", "c1").put("derniere_activite_ms", now).put("expire_le_ms", now - 1)));
        // The server reads this file from the app's files dir when it starts.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "torleza_wifi_state.json"))) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
        }
        start(new JSONObject(SNAPSHOT));
        assertTrue(http("GET", "/api/wifi/snapshot", "inactive", null).body().contains("5 minutes d'inactivité"));
        assertTrue(http("GET", "/api/wifi/snapshot", "perimee", null).body().contains("inconnue ou expirée"));

        // Two alice tokens and one carl token; the first ends by logout, the second by owner
        // revocation, and both then give 401.
        String first = login("alice", "p1", "m1");
        String second = login("alice", "p1", "m1");
        String kept = login("carl", "p3", "");
        http("POST", "/api/wifi/logout", first, "");
        web.call("revokeWifiSession", "token", second);
        assertEquals(401, http("GET", "/api/wifi/snapshot", first, null).status());
        assertEquals(401, http("GET", "/api/wifi/snapshot", second, null).status());

        web.call("stopWifiServer");
        // Restart with a new activity: carl's kept token still works, and the logged-out one stays
        // invalid.
        web = new WebCode();
        start(new JSONObject(SNAPSHOT));
        assertEquals(200, http("GET", "/api/wifi/snapshot", kept, null).status());
        assertEquals(401, http("GET", "/api/wifi/snapshot", first, null).status());
    }

    @Test
    public void licenceGateAllowsOnlyTrialSixVipOrPtme() throws Exception {
        String expired = SNAPSHOT.replace("DECOUVERTE_ACTIVE", "LICENCE_EXPIREE");
        // Trace: once the licence is expired, joining, sign-in, reconnection and writes from an
        // existing session all get 403.
        start(new JSONObject(SNAPSHOT));
        String alice = login("alice", "p1", "m1");
        web.json("updateWifiSnapshot", "snapshotJson", expired);
        assertEquals(403, http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"111111\"}").status());
        assertEquals(403, http("POST", "/api/wifi/login", null, "{\"identifiant\":\"alice\",\"pin_hash_hex\":\"p1\",\"mot_de_passe_hash_hex\":\"m1\"}").status());
        assertEquals(403, http("POST", "/api/wifi/reconnexion", null, "{\"identifiant\":\"alice\",\"reconnect_secret\":\"x\"}").status());
        String upsert = "{\"type\":\"upsert\",\"table\":\"concerts\",\"op_uuid\":\"op1\",\"record\":{\"id\":\"k2\"}}";
        assertEquals(403, mutate(alice, upsert).status());
        // An active licence on PRO still refuses writes; on SIXVIP the same write passes.
        web.json("updateWifiSnapshot", "snapshotJson", SNAPSHOT.replace("DECOUVERTE_ACTIVE", "LICENCE_ACTIVE").replace("\"DECOUVERTE\"", "\"PRO\""));
        assertEquals(403, mutate(alice, upsert).status());
        web.json("updateWifiSnapshot", "snapshotJson", SNAPSHOT.replace("DECOUVERTE_ACTIVE", "LICENCE_ACTIVE").replace("\"DECOUVERTE\"", "\"SIXVIP\""));
        assertEquals(200, mutate(alice, upsert).status());
        // For the ptme package, joining passes even with the licence expired.
        web.json("updateWifiSnapshot", "snapshotJson", expired.replace("com.torleza.groupe_musiciens", "com.torleza.ptme"));
        assertEquals(200, http("POST", "/api/wifi/rejoindre", null, "{\"code\":\"111111\"}").status());
    }

    @Test
    public void servesTheAppMarkedAsWifiHostAndItsAssets() throws Exception {
        start(new JSONObject(SNAPSHOT));
        // The info route reports mode_principal true.
        assertEquals(true, http("GET", "/api/wifi/info", null, null).json().getBoolean("mode_principal"));
        // The root and app routes get this meta tag inserted before the closing head tag;
        // /index.html is served without it, and a missing asset gives 404.
        String marker = "<meta name=\"torleza-wifi-host\" content=\"1\" /></head>";
        assertTrue(http("GET", "/", null, null).body().contains(marker));
        assertTrue(http("GET", "/rejoindre-equipe/111111", null, null).body().contains(marker));
        WebCode.Reply index = http("GET", "/index.html", null, null);
        assertEquals(200, index.status());
        assertFalse(index.body().contains("torleza-wifi-host"));
        assertEquals(404, http("GET", "/assets/app.js", null, null).status());
    }
}
