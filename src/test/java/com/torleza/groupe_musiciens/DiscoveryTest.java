/*
 * Checks discoverWifiMaster against a server started with startWifiServer, each test stopping it
 * in finally so the port is free for the next. A matching package and active invitation code get
 * the full answer with package and structure name; a package or code that does not match leaves no
 * pkg field, and with no server running the answer has ok false.
 */
package com.torleza.groupe_musiciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** discoverWifiMaster, pointed at 127.0.0.1 by -Dtorleza.decouverte.hotes (surefire's argLine). */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private static final String SNAPSHOT = "{\"identifiant_paquet\":\"com.torleza.groupe_musiciens\",\"structure\":{\"nomOrganisme\":\"Les Musiciens du Port\"},"
            + "\"invitations\":[{\"code\":\"123456\",\"statut\":\"active\"}]}";

    private final WebCode web = new WebCode();

    @Test
    public void udpResponderAnswersAMatchingPackageAndCode() throws Exception {
        // The snapshot gives the package, the structure name and the one active code that
        // discovery matches against.
        web.call("startWifiServer", "port", 47820, "snapshotJson", SNAPSHOT);
        try {
            JSONObject found = web.json("discoverWifiMaster", "pkg", "com.torleza.groupe_musiciens", "code", "123456");
            assertTrue(found.getBoolean("ok"));
            assertEquals("com.torleza.groupe_musiciens", found.getString("pkg"));
            assertEquals("Les Musiciens du Port", found.getString("structure_nom"));
            assertTrue(found.getString("url_base").endsWith(":47820"));
        } finally {
            web.call("stopWifiServer");
        }
    }

    @Test
    public void silentResponderFallsBackToHttpAndNoMasterAnswersNotOk() throws Exception {
        web.call("startWifiServer", "port", 47820, "snapshotJson", SNAPSHOT);
        try {
            // A package that does not match still yields the base URL on the server's port, but no
            // pkg field.
            JSONObject found = web.json("discoverWifiMaster", "pkg", "com.autre.app", "code", "123456");
            assertEquals("http://127.0.0.1:47820", found.getString("url_base"));
            assertFalse(found.has("pkg"));
            assertFalse(web.json("discoverWifiMaster", "pkg", "com.torleza.groupe_musiciens", "code", "999999").has("pkg"));
        } finally {
            web.call("stopWifiServer");
        }
        // After the stop nothing answers, so ok is false.
        assertFalse(web.json("discoverWifiMaster", "pkg", "com.torleza.groupe_musiciens", "code", "123456").getBoolean("ok"));
    }
}
