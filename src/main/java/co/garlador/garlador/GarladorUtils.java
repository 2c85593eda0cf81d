/*
 * Static helpers for on-disk layout, file I/O, deep-link parsing and threading. Files live under
 * the app's files dir in a Garlador folder whose children are per-app folders named by the MD5 of
 * the app id; these hold recordingState.json, optional capture-method subfolders and Frames.
 * Upload and retry folders sit beside the Garlador folder. cleanUpCompletedRecordings reads each
 * state file with Gson and deletes finished recordings. toDeepLink turns a clicked URL and a
 * target URI into a relative path plus the _m id. The thread helpers create looper threads whose
 * uncaught exceptions go to ExceptionForwarder, and route runnables to a handler.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

final class GarladorUtils {
    /**
     * Builds length characters, each drawn by SecureRandom from a 64-symbol alphabet (digits,
     * lower and upper letters, '-' and '_'), so each character carries 6 bits; length 0 gives an
     * empty string and a negative length throws NegativeArraySizeException.
     */
    static public String randomString(int length) {
        Random rng = new SecureRandom();

        char[] tempBuffer = new char[length];

        for(int i = 0; i < tempBuffer.length; i++) {
            final String PICKER = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
            tempBuffer[i] = PICKER.charAt(rng.nextInt(PICKER.length()));
        }

        return new String(tempBuffer);
    }

    /**
     * Takes its milliseconds from ClockSync.now() rather than System.currentTimeMillis(), so every
     * date made here shares that clock.
     */
    static public Date currentDate() {
        return new Date(ClockSync.now());
    }

    static public String nowIsoString() {
        return formatDate(currentDate());
    }

    /**
     * Null passes through as null; a fresh IsoDateFormatter is made on each call, so no formatter
     * state is shared between calls or threads.
     */
    @Nullable
    static public String formatDate(@Nullable Date date) {
        if (date == null) {
            return null;
        }

        return new IsoDateFormatter().format(date);
    }

    /**
     * Puts the separator only between elements: ["a","b","c"] with "," gives "a,b,c", one element
     * gives that element, and an empty iterable or null gives "".
     */
    @NonNull
    static public String join(@Nullable Iterable<String> components, @NonNull String separator) {
        if (components == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        String sep = "";

        for (String component : components) {
            builder.append(sep);
            builder.append(component);
            sep = separator;
        }

        return builder.toString();
    }

    /**
     * Hashes the UTF-8 bytes and prints the digest as a positive BigInteger padded to 32 uppercase
     * hex digits, so a digest starting with zero bytes still yields 32 characters; resolveDir
     * relies on this to turn any app id into a fixed-length folder name.
     */
    static public String md5Hex(String s) {
        String ret = "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        try {
            byte[] b = toUtf8Bytes(s);

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(b);

            ret = String.format("%032X", new BigInteger(1, bytes));
        }
        catch (NoSuchAlgorithmException ignored) {
        }
        return ret;
    }

    @NonNull static public byte[] toUtf8Bytes(@NonNull String s) {
        byte[] b;
        // StandardCharsets exists from API 19 (KitKat); older devices look the charset up by name,
        // and because every JVM must support UTF-8 the checked exception is rethrown unchecked.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            b = s.getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                b = s.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }

        return b;
    }

    /**
     * The caller owns the returned reader and must close it; a missing file surfaces as
     * FileNotFoundException, which cleanUpCompletedRecordings catches to skip folders without
     * state.
     */
    @NonNull static public InputStreamReader openUtf8Reader(@NonNull File file) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
        } else {
            try {
                isr = new InputStreamReader(fis, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
        return isr;
    }

    /**
     * Opens with FileOutputStream's default mode, so an existing file is truncated; the caller
     * must close the writer.
     */
    @NonNull static public OutputStreamWriter openUtf8Writer(@NonNull File file) throws FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter osw;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        } else {
            try {
                osw = new OutputStreamWriter(fos, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
        return osw;
    }

    /**
     * Creates the folder if needed but ignores the mkdirs result, so callers get the path even
     * when creation failed.
     */
    static public File garladorDir(Context context) {
        File garladorDir = new File(context.getFilesDir(), "Garlador");
        garladorDir.mkdirs();
        return garladorDir;
    }

    static public File getOrCreateDir(Context context, String appId) {
        return resolveDir(context, appId, true);
    }

    static public File getDir(Context context, String appId) {
        return resolveDir(context, appId, false);
    }

    /**
     * Each app id maps through md5Hex to one 32-character folder; with create false only the path
     * is computed and a missing folder stays missing.
     */
    static private File resolveDir(Context context, String appId, boolean create) {
        File dir = garladorDir(context);
        dir = new File(dir, md5Hex(appId));
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    static public File framesDir(File recordingDir) {
        return framesDirFor(recordingDir, true);
    }

    /**
     * Records how many files and folders were removed under the diagnostics key deleteCount.
     */
    static public void deleteFiles(File directory) {
        int count = deleteRecursively(directory);
        Diagnostics.putInt("deleteCount", count);
    }

    /**
     * Deletes children before the folder itself, since File.delete fails on a non-empty directory,
     * and returns the number of entries removed, e.g. 3 for a folder holding two files. A folder
     * that cannot be listed returns -1 without being deleted, and the parent skips that negative
     * count instead of subtracting it.
     */
    static private int deleteRecursively(File f) {
        int count = 0;
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            if (fs == null) return -1;
            for (File child : fs) {
                int n = deleteRecursively(child);
                if (n >= 0) count += n;
            }
        }

        if (f.delete()) {
            count++;
        }

        return count;
    }

    /**
     * Returns null for a null recording folder; otherwise the Frames subfolder, made only when
     * create is true.
     */
    static private File framesDirFor(File recordingDirectory, boolean create) {
        if (recordingDirectory == null) {
            return null;
        }

        File dir = new File(recordingDirectory, "Frames");
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Gson Type for reading recordingState.json, built once from StateMapTypeToken and shared by
     * every cleanup pass.
     */
    static private final Type stateMapType = new StateMapTypeToken().getType();
    static public File recordingStateFile(File recordingDirectory) {
        return new File(recordingDirectory, "recordingState.json");
    }

    /**
     * Goes through getOrCreateDir, so asking for the state file also creates the app's recording
     * folder.
     */
    static public File recordingStateFileFor(Context context, String appId) {
        return recordingStateFile(getOrCreateDir(context, appId));
    }

    /**
     * Scans only direct subfolders of the Garlador folder; the upload and retry folders are its
     * siblings and are never touched.
     */
    static public void cleanUpCompletedRecordings(Context context) {
        File garladorDir = garladorDir(context);

        File[] recordingDirs = garladorDir.listFiles(new DirectoryFilter());

        // listFiles gives null on an I/O error or when the path is not a directory; that case,
        // like an empty folder, ends the pass.
        if (recordingDirs == null || recordingDirs.length == 0) {
            return;
        }

        Gson gson = new Gson();
        for (File recordingDir : recordingDirs) {
            File recordingStateFile = GarladorUtils.recordingStateFile(recordingDir);
            JsonReader reader = null;
            try {
                reader = new JsonReader(GarladorUtils.openUtf8Reader(recordingStateFile));
                HashMap<String, Object> state = gson.fromJson(reader, stateMapType);
                // A folder is deleted when its state parses to null or records dateFinished; a
                // state without that key counts as still in progress and is kept.
                if (state == null
                        || state.containsKey("dateFinished")) {
                    GarladorUtils.deleteFiles(recordingDir);
                }
            }
            catch (FileNotFoundException e) {
                Diagnostics.logVerbose("Skipping deletion of %s due to missing state file", recordingDir.getPath());
            }
            catch (JsonParseException e) {
                // Unparseable state leaves the folder in place and the loop moves to the next
                // folder.
                Diagnostics.logVerbose("Failed to delete completed recording in %s: %s", recordingDir.getPath(), Diagnostics.stackTraceToString(e));
            }
            finally {
                // Runs after any exception too, so each reader is released before the next folder;
                // closeQuietly accepts the null left when opening failed.
                closeQuietly(reader);
            }
        }
    }

    /**
     * Path is app folder, then optional captureMethod subfolder, then sanitized app name, "-temp"
     * if temporary, and extension; e.g. "My App", temporary, ".mp4" gives "My App-temp.mp4". The
     * name has no unique part, so the same arguments return the same path, and a failed mkdirs
     * only warns while the path is still returned.
     */
    @NonNull
    static File createRecordingFile(Context context, String appId, @Nullable String captureMethod, String extension, boolean temporary) {
        File recordingDir = getOrCreateDir(context, appId);

        if (captureMethod != null) {
            recordingDir = new File(recordingDir, captureMethod);
            if (!recordingDir.exists()) {
                boolean directoryCreated = recordingDir.mkdirs();
                if (!directoryCreated) {
                    Diagnostics.warn("Unable to create recording media directory.");
                }
            }
        }

        String appName = getAppName(context);
        String fileName = sanitizeFileName(appName);
        String tempExt = temporary ? "-temp" : "";
        return new File(recordingDir, fileName + tempExt + extension);
    }

    static public File newPngFile(Context context) {
        return newFileWithSuffix(context, ".png");
    }

    /**
     * A given app and suffix always map to the same name in the Garlador folder, so a later write
     * to it replaces an earlier one.
     */
    static public File newFileWithSuffix(Context context, String suffix) {
        String appName = getAppName(context);
        String fileName = sanitizeFileName(appName);
        return new File(garladorDir(context), fileName + suffix);
    }

    /**
     * Try to copy a file to the Upload directory, returns the copied file iff successful
     */
    static public File copyToUploadDir(@NonNull Context context, @NonNull File file) {
        File ret = null;
        // Absent or empty sources return null before anything is opened.
        if (!file.exists() || file.length() == 0) {
            Diagnostics.logDebug("Refusing to copy non-existent or empty file");
            return ret;
        }

        File dir = uploadDir(context);
        // uploadDir already ran mkdirs, so a folder still missing here means creation failed.
        if (!dir.exists()) {
            Diagnostics.logDebug("Unable to create upload directory for GIFs");
            return ret;
        }

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Diagnostics.logVerbose("A FileNotFoundException occurred: %s", Diagnostics.stackTraceToString(e));
            return ret;
        }

        String ext = extensionOf(file);
        // The timestamp goes before the extension: clip.gif copied when currentTimeMillis is 1234
        // becomes clip-1234.gif, so repeated copies of one file get distinct names.
        String newName = file.getName().replace(ext, "-" + System.currentTimeMillis() + ext);
        // copyStreamToFile takes ownership of fis and closes it, so no close is needed here.
        File copiedFile = copyStreamToFile(fis, new File(dir, newName));

        // A copy counts only when its byte length equals the source's; a short copy stays on disk
        // but null is returned.
        if (copiedFile != null && copiedFile.length() == file.length()) {
            ret = copiedFile;
        }

        return ret;
    }

    /**
     * Returns the suffix from the last dot on, e.g. ".png" for a.b.png; a name with no dot makes
     * substring(-1) throw StringIndexOutOfBoundsException.
     */
    static String extensionOf(File file) {
        return file.getName().substring(file.getName().lastIndexOf("."));
    }

    /**
     * Example: "Café: Run!" becomes "Cafe: Run!" once NFD splits the accent off and it is dropped.
     * ": " then becomes " - " and "!" becomes "-", giving "Cafe - Run-", and the trailing dash is
     * trimmed to "Cafe - Run". A name that cleans down to nothing becomes "Garlador".
     */
    static public String sanitizeFileName(String name) {
        // Dropping non-ASCII after NFD keeps base letters and removes combining marks; each run of
        // characters other than letters, digits, '-', '_', '.', ',' and space collapses to a
        // single dash.
        String cleanName = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll(": ", " - ")
                .replaceAll("[^a-zA-Z0-9-_., ]+", "-")
                .replaceAll("(^[\\s-]+|[\\s-]+$)", "");
        return cleanName.length() > 0 ? cleanName : "Garlador";
    }

    /*
        Copy an image resource to a file in the garladorDir
        so it can be shared
     */
    static public File getShareableDrawableCopy(Context context, @DrawableRes int drawableId) {
        File sharedBitmap = null;
        // The drawable is read through the content resolver using an android.resource URI, then
        // decoded and re-encoded as PNG at newPngFile's path; any IOException or failed decode
        // yields null.
        String uri = drawableUri(drawableId, context);
        InputStream bitmapStream = null;
        try {
            bitmapStream = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (bitmapStream == null) throw new IOException("Unable to open input stream for drawable");
            sharedBitmap = GarladorUtils.saveBitmapToPng(bitmapStream, context);
        }
        catch (IOException e) {
            Diagnostics.warn("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), Diagnostics.stackTraceToString(e));

        }
        finally {
            // saveBitmapToPng leaves the input stream open, so it is closed here.
            closeQuietly(bitmapStream);
        }
        return sharedBitmap;
    }

    /*
        Copy an File in the assets folder to the garladorDir
        so it can be shared
    */
    static public File getShareableAssetCopy(Context context, String fileName) {
        File sharedFile = null;
        InputStream is = null;
        AssetManager am = context.getAssets();
        try {
            is = am.open(fileName);
            // The copy keeps the asset's extension from its last dot; a name without a dot throws
            // StringIndexOutOfBoundsException, which the IOException handler does not catch.
            sharedFile = GarladorUtils.copyStreamToFile(is, newFileWithSuffix(context, fileName.substring(fileName.lastIndexOf('.'))));
        }
        catch (IOException e) {
            Diagnostics.warn("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), Diagnostics.stackTraceToString(e));

        }
        finally {
            GarladorUtils.closeQuietly(is);
        }

        return sharedFile;
    }


    /**
     * Sits beside the Garlador folder under the files dir, so cleanUpCompletedRecordings never
     * scans it; mkdirs runs on every call.
     */
    static public File retryDir(Context context) {
        File retryDir = new File(context.getFilesDir(), "Garlador-Retry");
        retryDir.mkdirs();
        return retryDir;
    }

    /**
     * Same layout as retryDir; copyToUploadDir copies into this folder.
     */
    static public File uploadDir(Context context) {
        File uploadDir = new File(context.getFilesDir(), "Garlador-Upload");
        uploadDir.mkdirs();
        return uploadDir;
    }

    /**
     * A label resource wins over the plain label. Any RuntimeException, including a null
     * nonLocalizedLabel, falls back to "Garlador".
     */
    static public String getAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();

            return applicationInfo.labelRes == 0 ?
                    applicationInfo.nonLocalizedLabel.toString() :
                    context.getString(applicationInfo.labelRes);
        }
        catch (RuntimeException e) {
            return "Garlador";
        }
    }

    /**
     * The output path is chosen before decoding. A failed decode puts a message into diagnostics
     * under "error" and returns null, and the input stream is left open for the caller.
     */
    static public File saveBitmapToPng(@NonNull InputStream inputStream, @NonNull Context context) {
        FileOutputStream outputStream = null;
        File mediaFile = newPngFile(context);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap != null) {
            try {
                outputStream = new FileOutputStream(mediaFile);

                bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, outputStream);
            } catch (IOException e) {
                Diagnostics.reportError(e);
                mediaFile = null;
            } finally {
                closeQuietly(outputStream);
            }
        } else {
            Diagnostics.putString("error", "Unable to decode bitmap stream");
            mediaFile = null;
        }

        return mediaFile;
    }

    /**
     * Copies in 8096-byte chunks and closes both streams in every case, so the caller gives up the
     * input stream. On IOException it reports the error and returns null, but bytes already
     * written stay in destination.
     */
    static public File copyStreamToFile(@NonNull InputStream inputStream, @NonNull File destination) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destination);

            byte[] buffer = new byte[8096];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
        catch (IOException e) {
            Diagnostics.reportError(e);
            destination = null;
        }
        finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }

        return destination;
    }

    /**
     * Accepts null so finally blocks can pass streams that were never opened; a failing close is
     * only logged.
     */
    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Diagnostics.logVerbose("An exception occurred while closing: %s", Diagnostics.stackTraceToString(e));
            }
        }
    }

    public static String drawableUri(int id, Context context) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + File.separator + id;
    }

    /**
     * Eight consecutive letters, digits, '-' or '_'; used with find(), so any _m value containing
     * such a run passes, e.g. a 10-character one.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Returns null for an opaque deep link or when the path helper rejects it. Example on one
     * host: clicked path /a and deep-link path /a/b/c with query _m=abcdefgh&x=1 give segments [b,
     * c], so the builder holds /b/c?_m=abcdefgh&x=1; removing ?_m=abcdefgh leaves /b/c&x=1, and
     * the second regex turns the first & into ?, giving /b/c?x=1 with id abcdefgh.
     */
    static @Nullable DeepLink toDeepLink(@NonNull Uri clickedUrl, @NonNull Uri deepLink) {
        DeepLink ret = null;
        String id;

        if (!deepLink.isOpaque()) {
            List<String> paths;

            String scheme = deepLink.getScheme();
            // Web links must line up with the clicked URL's path; any other scheme instead needs
            // an _m parameter that idPattern finds.
            if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
                paths = matchPathSegments(clickedUrl, deepLink);
            } else {
                paths = pathSegmentsFromParam(clickedUrl, deepLink);
            }

            if (paths != null) {
                StringBuilder builder = new StringBuilder();

                // No remaining segments gives the root path "/"; otherwise a trailing slash on the
                // deep link's path is kept.
                if (paths.isEmpty()) {
                    builder.append("/");
                } else {
                    for(String path : paths) {
                        builder.append("/");
                        builder.append(path);
                    }

                    String deepLinkPath = deepLink.getPath();
                    if (deepLinkPath.endsWith("/")) {
                        builder.append("/");
                    }
                }

                String query = deepLink.getQuery();
                if (query != null) {
                    builder.append("?").append(query);
                }

                String fragment = deepLink.getFragment();
                if (fragment != null) {
                    builder.append("#").append(fragment);
                }

                // built the uri, but we have to strip _m
                String dl = builder.toString()
                                   .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                                   .replaceFirst("^([^?]*)&", "$1?");

                // _m is read from the deep link itself, so web links without it yield a null id.
                id = deepLink.getQueryParameter("_m");

                ret = new DeepLink(dl, id);
            }
        }

        return ret;
    }

    private static List<String> matchPathSegments(@NonNull Uri clickedUrl, @NonNull Uri deepLink) {
        List<String> clickedSegments = clickedUrl.getPathSegments();
        List<String> deepLinkSegments = deepLink.getPathSegments();

        // This check lets the loop below read deepLinkSegments at every clicked index without
        // going out of range.
        if (deepLinkSegments.size() < clickedSegments.size()) {
            return null;
        }

        String deepLinkHost = deepLink.getHost();
        if (deepLinkHost == null) {
            return null;
        }

        // The deep link's host must equal the clicked host, ignoring case, or be the default link
        // host.
        if (!deepLinkHost.equalsIgnoreCase(clickedUrl.getHost())
                && !deepLinkHost.equalsIgnoreCase("mgcl.co")) {
            return null;
        }

        int i;
        // i ends as the length of the shared leading run of segments, e.g. 1 for clicked /a/x
        // against deep-link /a/b/c.
        for(i = 0; i < clickedSegments.size(); i++) {
            if (clickedSegments.get(i).equals(deepLinkSegments.get(i))) {
                continue;
            }

            break;
        }

        boolean ok;
        // When only the deep link uses the default host, the clicked path is ignored and just the
        // first deep-link segment is dropped, e.g. /p/q yields [q] and an empty path yields [].
        if (deepLinkHost.equalsIgnoreCase("mgcl.co")
                && !clickedUrl.getHost().equalsIgnoreCase("mgcl.co")) {
            // only the first path segment of the deep link, if it has one, is skipped
            i = Math.min(1, deepLinkSegments.size());

            ok = true;
        } else {
            // Otherwise every clicked segment must match in order, e.g. clicked /a/b against
            // /a/b/c returns [c].
            ok = i == clickedSegments.size();
        }

        if (!ok) {
            return null;
        }
        return deepLinkSegments.subList(i, deepLinkSegments.size());
    }

    /**
     * Returns all deep-link segments when _m passes idPattern, else null, which makes toDeepLink
     * return null.
     */
    private static List<String> pathSegmentsFromParam(@NonNull Uri clickedUrl, @NonNull Uri deepLink) {
        String id = deepLink.getQueryParameter("_m");
        if (id != null && idPattern.matcher(id).find()) {
            return deepLink.getPathSegments();
        }

        return null;
    }

    static private final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");

    /**
     * True for a non-empty value that is not just optional utm_source and utm_medium pairs: "abc"
     * passes, while "utm_source=x&utm_medium=y" fails, and so does "&" alone since both groups and
     * the & are optional.
     */
    static boolean isValidId(String param) {
        return param != null
                && !param.isEmpty()
                && !utmPattern.matcher(param).matches();
    }

    /**
     * Sorts the given list in place and returns that same list, oldest first when ascending.
     */
    static List<File> sortFiles(List<File> list, boolean ascending) {
        Collections.sort(list, new LastModifiedComparator(ascending));
        return list;
    }

    /**
     * Returns true when the file is gone afterwards, whether deleted now or already absent. On API
     * 26+ deleteIfExists throws for cases such as a non-empty directory; that is logged and false
     * is returned.
     */
    static boolean deleteFile(File file) {
        boolean result = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                result = Files.deleteIfExists(Paths.get(file.getPath())) || !file.exists();
            }
            catch (IOException e) {
                Diagnostics.logVerbose("Unable to delete file: %s\n%s\n%s", file.getAbsolutePath(), e.getMessage(), Diagnostics.stackTraceToString(e));
            }
        }
        else {
            result = !file.exists() || file.delete();
            if (!result) {
                Diagnostics.logVerbose("Unable to delete file: %s", file.getAbsolutePath());
            }
        }

        return result;
    }

    /**
     * Sums the lengths of regular files and recurses into everything else; a folder that cannot be
     * listed, or a plain file passed as dir, counts 0.
     */
    static long folderSize(File dir) {

        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                }
                else {
                    size += folderSize(file);
                }
            }
        }

        return size;
    }

    /**
     * One shared forwarder installed on every thread made by createHandlerThread.
     */
    private static final Thread.UncaughtExceptionHandler exceptionHandler = new ExceptionForwarder();

    /**
     * The thread must be started before getLooper, which waits for the looper to be ready and
     * returns null for a thread that is not alive. Its uncaught exceptions go to the shared
     * forwarder, and the returned Handler posts onto this thread.
     */
    @NonNull
    public static Handler createHandlerThread(@NonNull String name) {
        HandlerThread ht = new HandlerThread("Garlador" + name);
        ht.start();
        ht.getLooper().getThread().setUncaughtExceptionHandler(exceptionHandler);
        return new Handler(ht.getLooper());
    }

    /**
     * Posts r to the handler held in HandlerHolder.handlerRef; with no handler there, r runs at
     * once on the calling thread.
     */
    static void runOnHandler(@NonNull HandlerHolder holder, @NonNull Runnable r) {
        Handler handler = HandlerHolder.handlerRef.get();
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Runs the app's share callback work on the callback's handler.
     */
    static void runCallback(@NonNull Garlador.ShareCallback callback, @NonNull Runnable r) {
        runOnHandler(callback, r);
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws on a thread without one; that
     * case warns and returns null.
     */
    @Nullable
    static Handler createHandler(String callbackName) {
        Handler handler = null;
        try {
            handler = new Handler();
        } catch (RuntimeException e) {
            Diagnostics.warn("Your %s callbacks won't be called on the same thread that they were set on. " +
                        "Use a HandlerThread if you need your callbacks to be called on the same thread.", callbackName);
        }
        return handler;
    }

    /**
     * Truncates toward zero, then rounds up to the next multiple of 16: 33.7 becomes 33 and then
     * 48, while 32.9 becomes 32 and stays.
     */
    static int roundUpTo16(double v) {

        int i = (int) v;

        return i % 16 != 0 ? i + 16 - (i % 16) : i;
    }

    /**
     * Host comes from garlador_base_url_host, falling back to the default link host when empty or
     * when the resource class is unavailable (NoClassDefFoundError). Only a custom host swaps in
     * garlador_base_url_path, so the default host always keeps the caller's path.
     */
    static Uri buildBaseUri(String path, Resources resources) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        String host = null;
        try {
            host = resources.getString(R.string.garlador_base_url_host);
        }
        catch (NoClassDefFoundError ignored) {}
        if (host == null || host.isEmpty()) {
            host = "mgcl.co";
        }
        builder.authority(host);
        if (!"mgcl.co".equalsIgnoreCase(host)) {
            try {
                path = resources.getString(R.string.garlador_base_url_path);
            }
            catch (NoClassDefFoundError ignored) {}
        }
        builder.path(path);
        return builder.build();
    }
}
