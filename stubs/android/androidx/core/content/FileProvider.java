/*
 * Stand-in for androidx.core.content.FileProvider (androidx is on no registry reachable here):
 * content Uris for files under the roots that the provider's android.support.FILE_PROVIDER_PATHS
 * meta-data declares (res/xml/file_paths.xml).
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds content Uris from the longest declared root that holds the file, as the library does, but
 * reads only external-files-path and cache-path entries and skips every other root kind the
 * library accepts. query, getType, insert, delete and update do nothing here, whereas the library
 * gives the file's name, size and MIME type, deletes the file, and throws on insert and update.
 */
public class FileProvider extends ContentProvider {

    /** content://authority/root-name/path-below-root, for a file under a declared root. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Aucun FileProvider déclaré pour " + authority);
        String bestName = null;
        String bestRoot = null;
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            String path = file.getCanonicalPath();
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                File base = "external-files-path".equals(xml.getName()) ? context.getExternalFilesDir(null)
                        : "cache-path".equals(xml.getName()) ? context.getCacheDir() : null;
                if (base == null) continue;
                String root = new File(base, xml.getAttributeValue(null, "path")).getCanonicalPath();
                boolean under = path.startsWith(root + File.separator);
                if (under && (bestRoot == null || root.length() > bestRoot.length())) {
                    bestRoot = root;
                    bestName = xml.getAttributeValue(null, "name");
                }
            }
            if (bestRoot == null) throw new IllegalArgumentException("Aucune racine déclarée ne contient " + path);
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(path.substring(bestRoot.length() + 1), "/"))
                    .build();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Chemins du FileProvider illisibles : " + authority, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
