package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: logging, storage paths, asset-or-file reads and writes,
 * screen metrics and the encryption of the app's own data files.
 */
public class Utility {

    /**
     * Tag for this class's own log lines; the other log helpers take the caller's tag.
     */
    private static final String TAG = "JigsawPuzzle";
    private static final String ASSET_PREFIX = "assets/";
    private static final String ASSET_URI_PREFIX = "file:///android_asset/";

    public static String getExceptionMessage(Exception e) {
        // Returns "" when there is no exception or no message, so callers can use the result
        // without a null check; the warning is logged with its stack either way.
        String message = (e != null && e.getMessage() != null) ? e.getMessage() : "";
        Log.w(TAG, message, e);
        return message;
    }

    public static void logInfo(String tag, String message) {
        // String.valueOf turns a null message into "null", because the Android log rejects null
        // text.
        Log.i(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message, Exception e) {
        Log.e(tag, String.valueOf(message), e);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void logWithStack(String tag, String message, Exception e) {
        Log.d(tag, String.valueOf(message), e);
    }

    /** Analytics events are only written to the log; nothing is sent. */
    public static void logEventWithBundle(Context context, String event, Bundle bundle) {
        Log.i(TAG, "event " + event + " " + bundle);
    }

    public static void logEvent(Context context, String event, String value) {
        Log.i(TAG, "event " + event + " " + value);
    }

    /** No device model is known to be buggy, so the debug lists are never used. */
    public static boolean isKnownBuggyDevice() {
        return false;
    }

    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so the answer is the same in portrait
        // and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Returns {width, height} in pixels for the current orientation. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** Returns {short side, long side} in pixels. */
    public static int[] getDisplaySizeSorted(Context context) {
        int[] size = getScreenSize(context);
        // For example 1920 x 1080 in landscape gives {1080, 1920}, the same as in portrait.
        return new int[]{Math.min(size[0], size[1]), Math.max(size[0], size[1])};
    }

    public static int dpToPx(Context context, int dp) {
        // With density 1.5, 15 dp is 22.5 and rounds to 23 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The resource id of the string with this name, or 0. */
    public static int getStringId(Context context, String name) {
        // The lookup is by name at run time, and getIdentifier gives 0 when no such resource
        // exists.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        // Null or empty names skip the lookup and give 0 directly.
        return name == null || name.length() == 0 ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getMemoryClassMb(Context context) {
        // The per-app heap size in megabytes that the system suggests for this device.
        return ((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /** True where storage is scoped to the app (Android 10 and later). */
    public static boolean adjustForScopedStorage(boolean scoped) {
        // For example scoped true on Android 9 gives false, so the shared-storage paths still
        // apply there.
        return scoped && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Writes the picture as a JPEG where the phone's gallery shows it: the MediaStore's images under
     * Pictures/ from Android 10 on, the public Pictures folder below. Returns its content URI,
     * which other apps can be given; null when it can't be written.
     */
    public static android.net.Uri saveBitmapToGallery(Context context, Bitmap bitmap, String fileName) {
        try {
            // From Android 10 on, the file goes through the MediaStore, which needs no storage
            // permission for the app's own new images.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                android.net.Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    // Quality 90 out of 100 keeps the file smaller with little visible loss.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
            // Creates the Pictures folder if it does not exist yet; a write that still fails ends
            // in the catch below.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app; otherwise getUriForFile throws and null is returned.
            return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (Exception e) {
            getExceptionMessage(e);
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // 0 means the package info could not be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /** True when the app may still take that many megabytes. */
    public static boolean isMemoryAvailable(int megabytes) {
        Runtime runtime = Runtime.getRuntime();
        // Free room is the heap limit minus the heap in use (total minus free), and the 1024L
        // factors keep the byte count in long range. For example a 256 MB limit with 80 MB in use
        // leaves 176 MB, so 150 fits and 200 does not.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) >= megabytes * 1024L * 1024L;
    }

    public static boolean isLowMemoryDevice() {
        // True when the heap limit is under 128 MB.
        return Runtime.getRuntime().maxMemory() < 128L * 1024L * 1024L;
    }

    /**
     * The play screen's layout for a content area of contentSize (the screen when 0): the board is
     * the area beside the inventory, and the play area in its middle takes the puzzle's shape at
     * four fifths of the board. Returns {play width, play height, 0, right margin, left margin,
     * top margin, bottom margin}.
     */
    public static int[] computeLayoutMetrics(Context context, int[] contentSize) {
        // A contentSize with a zero or negative side means the area is not measured yet, so the
        // full screen is used.
        int[] size = contentSize[0] > 0 && contentSize[1] > 0 ? contentSize : getScreenSize(context);
        // The board is the content width minus the inventory width.
        int boardWidth = size[0] - (int) context.getResources().getDimension(R.dimen.puzzle_inventory_width);
        float aspect = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        // Starts from four fifths of the board width and takes the height from the aspect value.
        int width = boardWidth * 4 / 5;
        int height = Math.round(width * aspect);
        // If that height passes four fifths of the content height, the height becomes that limit
        // and the width follows from it, so the play area fits both ways.
        if (height > size[1] * 4 / 5) {
            height = size[1] * 4 / 5;
            width = Math.round(height / aspect);
        }
        // With content 1000 x 800, inventory 200 and aspect 0.75: board 800, width 640, height
        // 480, which is within 640, so the margins are (800 - 640) / 2 = 80 at each side and (800
        // - 480) / 2 = 160 above and below.
        int left = (boardWidth - width) / 2;
        int top = (size[1] - height) / 2;
        // Both side slots hold the same left value and both vertical slots the same top value,
        // since the play area is centred.
        return new int[]{width, height, 0, left, left, top, top};
    }

    public static String getListDataDirPath(Context context) {
        return getDirPath(context, "lists");
    }

    public static String getImagesDirPath(Context context) {
        return getDirPath(context, "images");
    }

    /** Bundle downloads go to the images folder, where ShopItem looks for local images. */
    public static String getDownloadFolder(Context context) {
        return getImagesDirPath(context);
    }

    private static String getDirPath(Context context, String name) {
        // Under the app's private files directory, which needs no storage permission.
        File dir = new File(context.getFilesDir(), name);
        // Created on each call so callers can write into it at once; the mkdirs result is not
        // checked.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Returns the asset name for "assets/..." and "file:///android_asset/..." paths, else null. */
    private static String assetName(String path) {
        // For example "assets/img/a.jpg" gives "img/a.jpg".
        if (path.startsWith(ASSET_PREFIX))
            return path.substring(ASSET_PREFIX.length());
        if (path.startsWith(ASSET_URI_PREFIX))
            return path.substring(ASSET_URI_PREFIX.length());
        return null;
    }

    private static InputStream open(Context context, String path) throws Exception {
        String asset = assetName(path);
        // Assets open through the AssetManager; every other path is opened as a plain file.
        return asset != null ? context.getAssets().open(asset) : new FileInputStream(path);
    }

    public static boolean assetOrFileExists(Context context, String path) {
        if (path == null || path.length() == 0)
            return false;
        if (assetName(path) == null)
            return new File(path).exists();
        // An asset is probed by opening and closing it.
        try (InputStream in = open(context, path)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The rest of the stream as UTF-8 text. */
    public static String readText(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until the end of the stream; the caller keeps the stream and closes
        // it.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
        // The bytes are decoded only after all are read, so a multi-byte character split across
        // chunks stays whole.
        return out.toString("UTF-8");
    }

    public static String readAssetText(Context context, String path) {
        try (InputStream in = open(context, path)) {
            return readText(in);
        } catch (Exception e) {
            // A missing asset or file is logged and gives null, never an exception.
            getExceptionMessage(e);
            return null;
        }
    }

    public static String readFileText(String path) {
        // Without a context only plain files can be read; an asset path fails inside
        // readAssetText's catch and gives null.
        return readAssetText(null, path);
    }

    /** Reads a JSON asset or file encrypted with encryptString under the key. */
    public static JSONObject readJsonAsset(Context context, String path, String key) throws Exception {
        // A missing file or a wrong key leaves null text for the JSONObject constructor, which
        // fails, so errors here are thrown rather than returned as null.
        return new JSONObject(decryptAes(key, readAssetText(context, path)));
    }

    public static String getHistoryDirPath(Context context) {
        return getDirPath(context, "history");
    }

    private static BitmapFactory.Options options(int sampleSize, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 0 or less becomes 1, the full size.
        options.inSampleSize = Math.max(1, sampleSize);
        options.inPreferredConfig = config;
        return options;
    }

    /**
     * Returns {inSampleSize, sampled width, sampled height} for decoding the image at no less than
     * reqWidth x reqHeight; a sample size of 1 gives the full size.
     */
    public static int[] getSampledAssetDimensions(Context context, String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image's width and height; no pixels are decoded.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context, path)) {
            // If the image can't be opened the bounds stay unread, and for positive requested
            // sizes the loop below leaves the sample at 1.
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        int sample = 1;
        // Doubles the sample while the next halving still meets both requested sizes. For 4000 x
        // 3000 asked at 1000 x 700: 2 gives 2000 x 1500, 4 gives 1000 x 750, 8 would give 500 x
        // 375, so the result is {4, 1000, 750}.
        while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight)
            sample *= 2;
        return new int[]{sample, bounds.outWidth / sample, bounds.outHeight / sample};
    }

    public static Bitmap loadBitmap(Context context, String path, int sampleSize, Bitmap.Config config) {
        try (InputStream in = open(context, path)) {
            // Returns null when the stream can't be opened or decoded.
            return BitmapFactory.decodeStream(in, null, options(sampleSize, config));
        } catch (Exception e) {
            getExceptionMessage(e);
            return null;
        }
    }

    /** Decodes the image with the sample size and scales it to exactly reqWidth x reqHeight. */
    public static Bitmap loadScaledBitmap(Context context, String path, int reqWidth, int reqHeight, int sampleSize, Bitmap.Config config) {
        // A failed decode passes null through scaleBitmap and comes back as null.
        return scaleBitmap(loadBitmap(context, path, sampleSize, config), reqWidth, reqHeight);
    }

    /** Decodes one region of the image. */
    public static Bitmap decodeBitmap(Context context, String path, int sampleSize, Rect region, Bitmap.Config config) {
        try (InputStream in = open(context, path)) {
            // The region is given in pixels of the full image, and the sample size then shrinks
            // the decoded result.
            return BitmapRegionDecoder.newInstance(in, false).decodeRegion(region, options(sampleSize, config));
        } catch (Exception e) {
            getExceptionMessage(e);
            return null;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Returns the same instance when the size already matches, so a caller must not recycle
        // the input while it uses the result.
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height))
            return bitmap;
        // Filtering is on for smoother scaling; the source bitmap is left as it is.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static boolean writeTextFile(String path, String text) {
        File file = new File(path);
        // Creates missing parent folders so a path into a new folder can be written.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        // Replaces any existing file rather than appending to it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            getExceptionMessage(e);
            return false;
        }
    }

    public static void deleteRecursive(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child.getAbsolutePath());
        // Children are deleted first because a folder can only be removed once it is empty; failed
        // deletes are ignored.
        file.delete();
    }

    private static SecretKeySpec keyFor(String key) throws Exception {
        // The key text is hashed with SHA-256 and its first 16 bytes are used, giving a 128-bit
        // AES key for any length of text.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** AES-CBC with a random IV, written as Base64 of IV followed by the cipher text. */
    public static String encryptString(String key, String plainText) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV per call, so the same text under the same key encrypts differently each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            // NO_WRAP keeps the output on one line.
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            getExceptionMessage(e);
            // A failure returns "" after logging.
            return "";
        }
    }

    /** The inverse of encryptString; returns null when the text does not decrypt with the key. */
    public static String decryptAes(String key, String cipherText) {
        try {
            // trim drops surrounding whitespace, such as a trailing newline in a file.
            byte[] all = Base64.decode(cipherText.trim(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV written by encryptString; shorter input throws
            // and ends as null.
            cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(all, 0, 16));
            // A wrong key usually fails the padding check here and gives null.
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            getExceptionMessage(e);
            return null;
        }
    }
}
