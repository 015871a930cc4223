/*
 * Builds MainActivity through WebCode and checks that the plugin answers wifiServerStatus with no
 * server started: inactive, an empty base URL and no sessions.
 */
package com.torleza.groupe_musiciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainActivityRegistersThePluginWhoseStatusIsInactiveBeforeAnyStart() throws Exception {
        // A successful answer here shows MainActivity registered the plugin.
        JSONObject status = new WebCode().json("wifiServerStatus");
        assertFalse(status.getBoolean("actif"));
        assertEquals("", status.getString("url_base"));
        assertEquals(0, status.getJSONArray("sessions").length());
    }
}
