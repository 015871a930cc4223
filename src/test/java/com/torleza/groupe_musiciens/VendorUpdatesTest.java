/*
 * Runs the update and licence calls over HTTPS against a local server process that serves files
 * from a temporary folder. Class setup writes a manifest and an APK of seeded random bytes into
 * that folder, records the APK's SHA-256, starts the server and waits for its first line; teardown
 * kills it. Tests then relay a licence request, fetch the manifest, download with progress events
 * and a digest check, and open the package installer for a verified file.
 */
package com.torleza.groupe_musiciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12 to 15 against the vendor stand-in, started on 127.0.0.1:443 (hosts file and trust store in surefire's argLine). */
@RunWith(RobolectricTestRunner.class)
public class VendorUpdatesTest {

    /**
     * The exact text the manifest test expects back as the body.
     */
    private static final String MANIFEST = "{\"version\":\"2.3.0\",\"url\":\"https://www.vendor.example/maj/torleza.apk\"}";
    private static final String APK_URL = "https://www.vendor.example/maj/torleza.apk";

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();
    private static Process vendor;
    private static byte[] apk = new byte[5000];
    private static String apkSha;

    private final Application app = RuntimeEnvironment.getApplication();
    private final WebCode web = new WebCode();

    @BeforeClass
    public static void startVendor() throws Exception {
        // Seed 7 gives the same 5000 bytes on each run; apkSha is their lowercase hex SHA-256, the
        // value the digest checks must accept.
        new Random(7).nextBytes(apk);
        apkSha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        File root = FOLDER.getRoot();
        // Folder paths mirror the request paths, so the manifest URL and the APK URL land on these
        // files.
        new File(root, "wp-json/vendor/v2/update").mkdirs();
        Files.writeString(new File(root, "wp-json/vendor/v2/update/manifest").toPath(), MANIFEST);
        new File(root, "maj").mkdirs();
        Files.write(new File(root, "maj/torleza.apk").toPath(), apk);
        // Starts a separate JVM running the server source file with the folder as its argument;
        // stderr is merged so the first line read is either its ready message or an error.
        vendor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/vendor/VendorServer.java", root.getPath()).redirectErrorStream(true).start();
        String started = new BufferedReader(new InputStreamReader(vendor.getInputStream())).readLine();
        // The line itself is the failure message, so a failed start shows what the server printed.
        assertTrue(started, started.startsWith("Serveur éditeur"));
    }

    @AfterClass
    public static void stopVendor() throws Exception {
        vendor.destroy();
        vendor.waitFor();
    }

    @Test
    public void licenceDeskRefusalIsRelayedAndOtherDestinationsAreNotSent() throws Exception {
        // The relayed call resolves with the remote status and body, so a refusal comes back as
        // data with status 403 rather than as a rejection; a host outside the allowed ones rejects
        // with its own message.
        JSONObject relayed = web.data("postGuichetLicence", "url", "https://vendor.example/index.php?rest_route=/vendor/v2/licence/activer", "body", "{\"cle\":\"X\"}");
        assertEquals(403, relayed.getInt("status"));
        assertFalse(new JSONObject(relayed.getString("body")).getBoolean("ok"));
        assertTrue(web.data("postGuichetLicence", "url", "https://autre.example/licence/activer").getString("message").startsWith("Destination non autorisée"));
    }

    @Test
    public void updateManifestIsFetched() throws Exception {
        JSONObject fetched = web.data("getUpdateManifest", "url", "https://www.vendor.example/wp-json/vendor/v2/update/manifest?canal=stable");
        assertEquals(200, fetched.getInt("status"));
        assertEquals(MANIFEST, fetched.getString("body"));
    }

    @Test
    public void downloadReportsProgressChecksTheDigestThenAsksForTheInstallPermission() throws Exception {
        // With installs not allowed, the download ends by asking for the permission instead of
        // opening the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject answer = web.data("downloadAndInstallUpdate", "url", APK_URL, "filename", "torleza-2.3.0", "expectedSha256", apkSha);
        assertTrue(answer.getBoolean("permissionRequired"));
        assertEquals(apk.length, new File(answer.getString("path")).length());
        JSObject last = null;
        // Drains every event to keep only the last, which must be progress at 100 percent.
        for (JSObject event = web.events.poll(); event != null; event = web.events.poll()) last = event;
        assertEquals("updateProgress", last.getString("eventName"));
        assertEquals(100, last.getJSONObject("data").getInt("pct"));
        // The permission screen targets this app's own package URI.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.torleza.groupe_musiciens", settings.getDataString());
    }

    @Test
    public void verifiedApkOpensThePackageInstaller() throws Exception {
        // Puts the APK under external Documents/updates, which the content URI below shows as
        // documents/updates.
        File updates = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "updates");
        updates.mkdirs();
        File file = new File(updates, "torleza.apk");
        Files.write(file.toPath(), apk);
        // Installs allowed, so a verified file goes straight to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(web.data("installVerifiedApk", "path", file.getPath(), "expectedSha256", apkSha).getBoolean("launched"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a FileProvider content URI, not the file path.
        assertEquals("content://com.torleza.groupe_musiciens.fileprovider/documents/updates/torleza.apk", installer.getDataString());

        // The same file with a 64-zero digest fails the check, and the file is deleted.
        assertEquals("Contrôle SHA-256 refusé : fichier supprimé.", web.data("installVerifiedApk", "path", file.getPath(), "expectedSha256", "0".repeat(64)).getString("message"));
        assertFalse(file.exists());
    }

    @Test
    public void wrongOrMalformedDigestIsRefused() throws Exception {
        // A wrong digest rejects and leaves no file under updates; abc, too short for a SHA-256,
        // gets a different message.
        assertTrue(web.data("downloadAndInstallUpdate", "url", APK_URL, "filename", "faux.apk", "expectedSha256", "0".repeat(64)).getString("message").startsWith("Contrôle SHA-256 refusé"));
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "updates/faux.apk").exists());
        assertEquals("Empreinte SHA-256 attendue invalide.", web.data("downloadAndInstallUpdate", "url", APK_URL, "expectedSha256", "abc").getString("message"));
    }
}
