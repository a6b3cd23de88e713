/*
 * Replacement for androidx's FileProvider (an AAR that Maven Central does not serve), with only
 * what XMDownloader and the package installer use. A file under a root of the provider's
 * android.support.FILE_PROVIDER_PATHS (cache-path, the one kind file_paths uses) maps to
 * content://<authority>/<root name>/<path below the root>; openFile serves it read-only.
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
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context ctx, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(ctx, authority).entrySet()) {
                String base = root.getValue().getCanonicalPath();
                if (path.startsWith(base + "/")) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(root.getKey())
                            .appendEncodedPath(Uri.encode(path.substring(base.length() + 1), "/"))
                            .build();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("no root for " + file, e);
        }
        throw new IllegalArgumentException("no root for " + file);
    }

    private static Map<String, File> roots(Context ctx, String authority) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        Map<String, File> out = new LinkedHashMap<String, File>();
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() != XmlResourceParser.START_TAG) continue;
            if (!"cache-path".equals(xml.getName())) continue;
            File dir = ctx.getCacheDir();
            String path = xml.getAttributeValue(null, "path");
            out.put(xml.getAttributeValue(null, "name"), path == null ? dir : new File(dir, path));
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            List<String> seg = uri.getPathSegments();
            File root = roots(getContext(), uri.getAuthority()).get(seg.get(0));
            File file = new File(root, TextUtils.join("/", seg.subList(1, seg.size())));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    /**
     * This stub returns null, whereas androidx's FileProvider gives a MIME type from the file's
     * extension.
     */
    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
