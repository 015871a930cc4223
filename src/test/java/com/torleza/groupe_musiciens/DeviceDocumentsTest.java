/*
 * Checks the plugin's device-side features through WebCode calls: the device ANDROID_ID, anchor
 * files written and read back, saving a base64 document and opening it in a chooser, printing
 * through the spooler, and opening external links. Each test inspects what Robolectric records:
 * started activities through shadowOf(app), files on disk, and jobs queued in PrintSpooler.JOBS.
 */
package com.torleza.groupe_musiciens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.torleza.stubs.PrintSpooler;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDocumentsTest {

    /**
     * Smallest PDF-shaped bytes; the tests compare saved, opened and printed bytes to this array.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * NO_WRAP keeps the base64 on one line as it travels inside the JSON options.
     */
    private static final String PDF_BASE64 = Base64.encodeToString(PDF, Base64.NO_WRAP);

    private final Application app = RuntimeEnvironment.getApplication();
    private final WebCode web = new WebCode();

    @Test
    public void androidIdIsTheDevicesOwn() throws Exception {
        // Robolectric lets the test set the secure setting that getAndroidId must read back
        // unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("0123456789abcdef", web.data("getAndroidId").getString("id"));
    }

    @Test
    public void anchorIsReadBackFromPreferencesAndFilesAndUnsafeNamesFallBack() throws Exception {
        web.call("writeAnchor", "pkg", "com.torleza.groupe_musiciens", "folder", "TORLEZA", "content", "ancre-1");
        JSONObject read = web.data("readAnchor", "pkg", "com.torleza.groupe_musiciens", "folder", "TORLEZA");
        assertEquals("ancre-1", read.getString("content"));
        // The readback lists four anchor locations for one package and folder.
        assertEquals(4, read.getJSONArray("anchors").length());
        // Segments such as .. are not used as given: a later read with no pkg or folder finds this
        // content, and the private file falls back to the default package name.
        web.call("writeAnchor", "pkg", "../x", "folder", "../y", "content", "ancre-2");
        assertEquals("ancre-2", web.data("readAnchor").getString("content"));
        assertTrue(new File(app.getFilesDir(), ".torleza_anchor_com.torleza.app").exists());
    }

    @Test
    public void savedFileIsInDocumentsAndInThePrivateCopyAndOpensInAChooser() throws Exception {
        // openAfter makes the save also start a chooser, checked just below.
        JSONObject saved = web.data("saveFile", "filename", "programme.pdf", "mimeType", "application/pdf", "base64", PDF_BASE64, "folder", "Concerts", "openAfter", true);
        assertEquals("Documents/Concerts/programme.pdf", saved.getString("path"));
        // The private copy lives under the app's external Documents files dir and keeps the asked
        // subfolder.
        File copy = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Concerts/programme.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(copy.toPath()));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Ouvrir programme.pdf", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The VIEW intent carries a content URI that the resolver can open, and it yields the same
        // bytes.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(PDF, in.readAllBytes());
        }

        // A base64 value that cannot decode makes the call reject, with the reason after the fixed
        // prefix.
        JSONObject error = web.data("saveFile", "filename", "x.pdf", "base64", "====");
        assertTrue(error.getString("message").startsWith("Enregistrement impossible : "));
    }

    @Test
    public void printRunsTheAdapterOnA4InTheAskedOrientation() throws Exception {
        // JOBS is static, so jobs left by another test would shift the polls below.
        PrintSpooler.JOBS.clear();
        web.call("printPdf", "filename", "programme.pdf", "base64", PDF_BASE64, "jobName", "Programme", "orientation", "landscape");
        // With no jobName and no orientation, the job gets the default name and a portrait A4
        // page, as the second poll shows.
        web.call("printPdf", "base64", PDF_BASE64);
        PrintSpooler.Job landscape = PrintSpooler.JOBS.poll();
        assertEquals("Programme", landscape.name);
        assertEquals("ISO_A4", landscape.mediaSize.getId());
        assertFalse(landscape.mediaSize.isPortrait());
        assertArrayEquals(PDF, landscape.bytes);
        PrintSpooler.Job portrait = PrintSpooler.JOBS.poll();
        assertEquals("Document TORLEZA", portrait.name);
        assertTrue(portrait.mediaSize.isPortrait());
    }

    @Test
    public void onlyAllowedExternalLinksOpen() throws Exception {
        // An allowed link resolves success and starts one VIEW intent on that same URL; another
        // host rejects and starts nothing, which the null check proves.
        assertTrue(web.call("openWhatsApp", "url", "https://wa.me/33600000000").getBoolean("success"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://wa.me/33600000000", view.getDataString());
        assertEquals("Lien externe non autorisé.", web.data("openWhatsApp", "url", "https://autre.example/").getString("message"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
