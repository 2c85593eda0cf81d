package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read-only provider serving the SDK's media files as content:// URIs of the form
 * content://authority/root-name/path. The roots come from the provider's paths XML.
 */
public class GarladorFileProvider extends ContentProvider {
    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";
    /**
     * Default projection used by query when the caller passes null.
     */
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    // Parsed roots (name to canonical directory) per authority, for the application in rootsApp.
    private static final Map<String, Map<String, File>> rootsByAuthority = new HashMap<>();
    private static Context rootsApp;

    /**
     * The first authority listed for this provider, set in attachInfo and used by fileForUri to
     * look up this provider's roots.
     */
    private String authority;

    /**
     * Throws NullPointerException when no provider is declared for the authority, and
     * IllegalArgumentException when the file is under none of its roots.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Canonicalising resolves ".." and symbolic links, so the file is compared with the
        // canonical roots on its real path.
        String path = canonical(file).getPath();
        String rootName = null;
        File root = null;
        for (Map.Entry<String, File> entry : getRoots(context, authority).entrySet()) {
            File candidate = entry.getValue();
            // When roots nest, the longest containing root wins: with roots /data/files and
            // /data/files/media, /data/files/media/a.gif maps under the second with relative path
            // "a.gif".
            if (relativePath(path, candidate) != null
                    && (root == null || candidate.getPath().length() > root.getPath().length())) {
                rootName = entry.getKey();
                root = candidate;
            }
        }
        if (root == null) {
            throw new IllegalArgumentException("No configured root contains " + path);
        }
        // The root name is fully encoded, while the relative path keeps its slashes, so media/a
        // b.gif becomes media/a%20b.gif.
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(rootName) + "/" + Uri.encode(relativePath(path, root), "/"))
                .build();
    }

    /** The base directory with each non-null segment appended. */
    static File buildPath(File base, String... segments) {
        // buildPath(dir, "a", null, "b") gives dir/a/b; the null is skipped, where new File with a
        // null child would throw.
        File result = base;
        for (String segment : segments) {
            if (segment != null) {
                result = new File(result, segment);
            }
        }
        return result;
    }

    private static Map<String, File> getRoots(Context context, String authority) {
        // Holding the map's lock makes the context check, the clear and the lazy parse one step,
        // so two threads cannot parse the same authority at once.
        synchronized (rootsByAuthority) {
            // A new application has new directories, so parse again.
            if (context.getApplicationContext() != rootsApp) {
                rootsByAuthority.clear();
                rootsApp = context.getApplicationContext();
            }
            Map<String, File> roots = rootsByAuthority.get(authority);
            if (roots == null) {
                // The result is stored only after parsing succeeds, so a failure caches nothing
                // and the next call parses again.
                roots = parseRoots(context, authority);
                rootsByAuthority.put(authority, roots);
            }
            return roots;
        }
    }

    private static Map<String, File> parseRoots(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        // info is null when no provider is declared; the NullPointerException is expected by callers.
        XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_PATHS);
        Map<String, File> roots = new HashMap<>();
        try {
            // Only start tags with a known name yield a base directory; other tags, text and end
            // events are skipped.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                File base = type == XmlPullParser.START_TAG ? baseDir(context, parser.getName()) : null;
                if (base != null) {
                    // A missing path attribute gives null, which buildPath skips, so the root is
                    // then the base directory itself.
                    String path = parser.getAttributeValue(null, "path");
                    // A repeated name replaces the root stored earlier under that name.
                    roots.put(parser.getAttributeValue(null, "name"), canonical(buildPath(base, path)));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Unable to parse " + META_DATA_PATHS, e);
        } finally {
            parser.close();
        }
        return roots;
    }

    @Nullable
    private static File baseDir(Context context, String tag) {
        switch (tag) {
            case "root-path": return new File("/");
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            // Only the first directory in the returned array is used.
            case "external-files-path": return MediaDirectories.getFilesDirs(context, null)[0];
            case "external-cache-path": return MediaDirectories.getCacheDirs(context)[0];
            default: return null;
        }
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to resolve " + file, e);
        }
    }

    /** The path relative to the root, "" for the root itself, or null when outside it. */
    @Nullable
    private static String relativePath(String path, File root) {
        String rootPath = root.getPath();
        if (path.equals(rootPath)) {
            return "";
        }
        // The added separator stops a sibling sharing a prefix from matching: with root /data/app,
        // /data/app2/x is outside, while /data/app/x gives "x"; the root "/" already ends in a
        // slash.
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    /** Maps a URI back to its file; paths leaving their root throw SecurityException. */
    private File fileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // An empty path and an unknown first segment both lead to the IllegalArgumentException
        // below.
        File root = segments.isEmpty() ? null : getRoots(getContext(), authority).get(segments.get(0));
        if (root == null) {
            throw new IllegalArgumentException("No configured root for " + uri);
        }
        // The remaining segments are joined under the root and canonicalised, so ".." or a
        // symbolic link resolves to its real target before the containment check.
        File file = canonical(new File(root, TextUtils.join("/", segments.subList(1, segments.size()))));
        if (relativePath(file.getPath(), root) == null) {
            throw new SecurityException("Resolved path leaves its root: " + uri);
        }
        return file;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Setup fails when the manifest exports the provider or leaves URI permission grants off,
        // so the provider can only be reached through granted URIs.
        if (info.exported || !info.grantUriPermissions) {
            throw new SecurityException("GarladorFileProvider must not be exported and must grant URI permissions");
        }
        // A manifest authority may list several authorities separated by semicolons; only the
        // first is kept.
        authority = info.authority.split(";")[0];
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, because roots are parsed lazily on first use.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The name is lowercased first, so a.GIF and a.gif match alike, and the SDK's own media
        // types are checked before the platform MIME table.
        String name = fileForUri(uri).getName().toLowerCase(Locale.ROOT);
        for (ShareMediaType type : ShareMediaType.values()) {
            if (name.endsWith(type.extension)) {
                return type.mimeType;
            }
        }
        int dot = name.lastIndexOf('.');
        // A name without a dot, or an extension the platform does not know, falls back to
        // application/octet-stream.
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileForUri(uri);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Requested columns other than display name and size are ignored, so the cursor can hold
        // fewer columns than were asked for, or none.
        for (String column : projection != null ? projection : COLUMNS) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(file.length());
            }
        }
        // The cursor has exactly one row for the single file; a file that does not exist still
        // reports its name, with size 0 from File.length().
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", "rw" or "w" included, is refused before the URI is
        // resolved.
        if (!"r".equals(mode)) {
            throw new SecurityException("GarladorFileProvider is read-only, mode not allowed: " + mode);
        }
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("GarladorFileProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("GarladorFileProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("GarladorFileProvider is read-only");
    }
}
