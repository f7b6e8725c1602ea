/*
 * Keeps a set of shared static paths and settings for app storage, and offers helpers for the
 * cache, for file contents, for assets, for zip archives and for content URIs. Initialize or
 * SetFilesDirectory must run before any path-based helper, because FilesDirectory and
 * CacheDirectory start empty. Cache files are named CacheDirectory + FILES_PREFIX + an MD5 hex of
 * a key, and several helpers depend on that shape. The cleanup methods, the size methods,
 * LoadState and GetTempFileByUrl all select those files through FILES_FILTER, which reads
 * FILES_PREFIX each time it is called. Most methods catch their own exceptions, report them
 * through ErrorHandler.PrintError, and return false, null, an empty string or zero counts instead
 * of throwing.
 */
package com.galneno.controls.statics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for working with local files
 */
public class LocalFiles {

    /**
     * Directory of the application files
     */
    public static String FilesDirectory = "";

    /**
     * Directory of the application cache
     */
    public static String CacheDirectory = "";

    /**
     * Prefix of the temporary files in the cache
     */
    public static String FILES_PREFIX = "";

    /**
     * Suffix of the files still being downloaded
     */
    public static String SUFFIX_DOWNLOADING = ".downloading";

    /**
     * File sizes in bytes
     */
    public static final long MB_1 = 1048576;
    /**
     * Each constant is a multiple of MB_1 (1024 × 1024 bytes), so MB_2 is 2097152 bytes and MB_100
     * is 104857600 bytes.
     */
    public static final long MB_2 = 2 * MB_1;
    public static final long MB_3 = 3 * MB_1;
    public static final long MB_4 = 4 * MB_1;
    public static final long MB_5 = 5 * MB_1;
    public static final long MB_10 = 10 * MB_1;
    public static final long MB_20 = 20 * MB_1;
    public static final long MB_50 = 50 * MB_1;
    public static final long MB_100 = 100 * MB_1;

    /**
     * Whether the external storage can be written
     */
    public static final boolean CanWriteInSD = SetCanWriteToSD();

    /**
     * Shared preferences names
     */
    public static String USER_PREFERENCES = "";
    public static String SP_PREFERENCES = "";
    public static String SP_FACEBOOK = "";
    public static String SP_USER = "";

    public static final String FILE_MANAGER = "file_manager";

    /**
     * Root of the external storage
     */
    public static String SDCARD_ROOT = android.os.Environment.getExternalStorageDirectory().toString();
    /**
     * Application files directory on the external storage (Android/data/package/files/)
     */
    public static String ExternalFilesDirectory = Strings.NullToEmpty(SDCARD_ROOT) + (Strings.NullToEmpty(SDCARD_ROOT).endsWith("/") ? "" : "/") + "Android/data/" + Application.context.getPackageName() + "/files/";
    /**
     * Download directory on the external storage
     */
    public static String ExternalDownloadDirectory = Strings.NullToEmpty(SDCARD_ROOT) + (!Strings.NullToEmpty(SDCARD_ROOT).endsWith("/") ? "/" : "") + "download/";

    /**
     * Returns true only once FilesDirectory and CacheDirectory have both been given non-empty
     * values, by Initialize or by SetFilesDirectory. FILES_FILTER is already non-null from class
     * load unless something sets it to null.
     */
    public static boolean isInitialized() {
        return !FilesDirectory.equals("") && !CacheDirectory.equals("") && FILES_FILTER != null;
    }

    public static void Initialize() {
        try {
            // This fallback is used only when the context calls below return null, and it ends
            // with a separator so "files/" and "cache/" can be appended directly.
            final String appPath = "/data/data/" + Application.context.getPackageName() + "/";

            //files -> /data/data/package/files/
            LocalFiles.FilesDirectory = (Application.context.getFileStreamPath("") != null ? Application.context.getFileStreamPath("").toString() + "/" : appPath + "files/");

            //cache -> /data/data/package/cache/
            LocalFiles.CacheDirectory = (Application.context.getCacheDir() != null ? Application.context.getCacheDir() + "/" : appPath + "cache/");

            // The directories are created up front so that later writes into FilesDirectory and
            // CacheDirectory do not fail on a missing parent.
            if (!new java.io.File(FilesDirectory).exists())
                new java.io.File(FilesDirectory).mkdirs();

            if (!new java.io.File(CacheDirectory).exists())
                new java.io.File(CacheDirectory).mkdirs();

            // FILES_FILTER reads FILES_PREFIX at call time, so this default takes effect without
            // calling SetFilesPrefix.
            if (FILES_PREFIX.equals("")) {
                FILES_PREFIX = "appcache_";
                Log.i("INVOKE CONTROLS", "FILES_PREFIX is not set. Automatic setting: 'appcache_'");
            }

            if (USER_PREFERENCES.equals("")) {
                Log.i("INVOKE CONTROLS", "USER_PREFERENCES is not set");
            }

            //take the storage root from the environment when available
            try {
                // SECONDARY_STORAGE takes priority over EXTERNAL_STORAGE. If neither variable is
                // set, SDCARD_ROOT keeps the value it got from Environment at class load.
                String storageDirectory = System.getenv("SECONDARY_STORAGE");
                if (storageDirectory == null) {
                    storageDirectory = System.getenv("EXTERNAL_STORAGE");
                    if (storageDirectory != null)
                        SDCARD_ROOT = storageDirectory;
                } else
                    SDCARD_ROOT = storageDirectory;
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            // A trailing separator is added here, which is why the two lines below append the
            // subpaths with no separator check.
            if (SDCARD_ROOT != null && !SDCARD_ROOT.endsWith("/")) SDCARD_ROOT += "/";
            ExternalFilesDirectory = Strings.NullToEmpty(SDCARD_ROOT) + "Android/data/" + Application.context.getPackageName() + "/files/";
            ExternalDownloadDirectory = Strings.NullToEmpty(SDCARD_ROOT) + "download/";
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Sets the prefix of the temporary cache files (files with it can be cleared)
     */
    public static void SetFilesPrefix(String prefix) {
        // A null prefix becomes "". Every name starts with "", so in that case every file in the
        // cache matches FILES_FILTER and every one is eligible for the cleanup methods.
        try {
            LocalFiles.FILES_PREFIX = (prefix == null ? "" : prefix);
            // This replaces the static filter with one that does the same thing; both read
            // FILES_PREFIX each time they are called rather than keeping a copy.
            LocalFiles.FILES_FILTER = new FilenameFilter() {
                @Override
                public boolean accept(java.io.File dir, String name) {
                    // The file name is lowercased but the prefix is not, so only a prefix written
                    // in lowercase can match. For example, "appcache_" matches "AppCache_x".
                    return name.toLowerCase().startsWith(FILES_PREFIX);
                }
            };
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Sets the suffix of the files still being downloaded
     */
    public static void SetFilesSuffix(String suffix) {
        // A null suffix becomes "", which makes DOWNLOADING_FILES_FILTER match every name, so
        // DeleteIncompleteDownloads would then delete every file in the directory.
        try {
            LocalFiles.SUFFIX_DOWNLOADING = (suffix == null ? "" : suffix);
            LocalFiles.DOWNLOADING_FILES_FILTER = new FilenameFilter() {
                @Override
                public boolean accept(java.io.File dir, String name) {
                    return name.toLowerCase().endsWith(SUFFIX_DOWNLOADING);
                }
            };
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Temporary cache file for the given url
     * Path: CacheDirectory + FILES_PREFIX + MD5Filename(url)
     */
    public static java.io.File GetTempFileByUrl(String url) {
        // With Initialize defaults, the result is the cache directory path, then "appcache_", then
        // the 32 hex characters of the MD5 of the url. LoadState builds the same path from its
        // name.
        return new java.io.File(CacheDirectory + FILES_PREFIX + MD5Filename(url));
    }

    public static java.io.File GetTempDownloadingFileByUrl(String url) {
        // This is the same path as GetTempFileByUrl(url) with ".downloading" appended.
        // DOWNLOADING_FILES_FILTER matches it as long as SUFFIX_DOWNLOADING keeps its default
        // value.
        return new java.io.File(CacheDirectory + FILES_PREFIX + MD5Filename(url) + ".downloading");
    }

    /**
     * Whether the external storage is mounted writable
     */
    public static boolean SetCanWriteToSD() {
        // A read-only mount sets only the "available" flag, so the result is true only for a
        // writable mount. The method runs once at class load to set CanWriteInSD, so that field
        // does not follow later mount changes.
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        try {
            String state = android.os.Environment.getExternalStorageState();
            if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else {
                if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    mExternalStorageAvailable = true;
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    /**
     * Sets the files and cache directories; files go to the external storage when the "store" preference is 1
     *
     * @param context - context
     */
    public static void SetFilesDirectory(Context context) {
        try {
            // A "store" value of 1 in the USER_PREFERENCES preferences asks for external storage,
            // and 0 or a missing key means internal storage. Unlike Initialize, FilesDirectory is
            // set here without a trailing separator.
            if (context.getSharedPreferences(USER_PREFERENCES, android.content.Context.MODE_PRIVATE).getInt("store", 0) == 1 /* store on sd*/) {
                if (CanWriteInSD) {//store on sd
                    FilesDirectory = context.getExternalFilesDir(null).toString();
                    // The same value is written back, which keeps the preference at 1.
                    context.getSharedPreferences(USER_PREFERENCES, android.content.Context.MODE_PRIVATE).edit().putInt("store", 1).commit();
                } else {//store in app memory
                    FilesDirectory = context.getFilesDir().toString();
                    // When external storage cannot be written, the preference is reset to 0, so
                    // later calls go straight to internal storage.
                    context.getSharedPreferences(USER_PREFERENCES, android.content.Context.MODE_PRIVATE).edit().putInt("store", 0).commit();
                }
            } else {//store in app memory
                FilesDirectory = context.getFilesDir().toString();
            }
            // CacheDirectory always ends with "/", because the cache path helpers append the
            // prefix to it directly.
            CacheDirectory = context.getCacheDir().getPath() + "/";
            java.io.File f = new java.io.File(CacheDirectory);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Filter of the temporary cache files
     */
    public static FilenameFilter FILES_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(java.io.File dir, String name) {
            return name.toLowerCase().startsWith(FILES_PREFIX);
        }
    };

    /**
     * Filter of the incomplete downloads
     */
    public static FilenameFilter DOWNLOADING_FILES_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(java.io.File dir, String name) {
            return name.toLowerCase().endsWith(SUFFIX_DOWNLOADING);
        }
    };

    /**
     * Deletes the files of the directory last modified before the given date.
     * Returns the count of deleted files and their total size in bytes.
     */
    public static long[] ClearFilesBeforeDate(java.io.File dir, FilenameFilter filter, long date) {
        // Slot 0 holds the number of files deleted and slot 1 their total size in bytes. If
        // listFiles returns null, the resulting exception is caught and the method returns {0, 0}.
        long[] result = new long[2];
        try {
            java.io.File[] files;
            // With a null filter, every entry in the directory is considered, not only the
            // prefixed cache files.
            if (filter == null)
                files = dir.listFiles();
            else
                files = dir.listFiles(filter);

            // FILE_COMPARATOR_BY_DATE_ASC places files newest first and directories after all
            // files. Walking the array from its end therefore reaches the directories first, which
            // are skipped, and then the files from oldest to newest.
            Arrays.sort(files, FILE_COMPARATOR_BY_DATE_ASC);
            for (int i = files.length - 1; i >= 0; i--) {
                if (!files[i].isDirectory()) {
                    // Because the files are visited oldest first, the first file not older than
                    // date means every file left is newer too, so the loop stops. For example,
                    // with a cutoff of 100 and ages 50, 90 and 120, it deletes the first two and
                    // stops at the third.
                    if (files[i].lastModified() < date) {
                        result[0]++;
                        result[1] += files[i].length();
                        // The size is added before the delete, and the count and size go up even
                        // if the delete itself fails.
                        files[i].delete();
                    } else
                        break;
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        // The summary is logged at error level with a "CACHE" tag, even when nothing was deleted.
        Log.e("CACHE", "Cleared " + result[0] + " files [" + LocalFiles.BytesToMB_Formatted(result[1]) + "]");
        return result;
    }

    /**
     * Deletes the cache files last modified before the given date
     */
    public static long[] ClearCacheBeforeDate(long date) {
        return ClearFilesBeforeDate(new java.io.File(CacheDirectory), FILES_FILTER, date);
    }

    /**
     * Deletes the cache files older than the given number of days
     */
    public static long[] ClearCacheBeforeDays(int daysCount) {
        // The cutoff is the current time minus daysCount days in milliseconds, so a daysCount of 0
        // uses the current time and deletes every prefixed file modified before now.
        return ClearFilesBeforeDate(new java.io.File(CacheDirectory), FILES_FILTER, System.currentTimeMillis() - daysCount * Dates.msecOneDay);
    }

    /**
     * Deletes the oldest cache files until the cache is below the given size
     */
    public static Boolean ClearCacheBySize(int maxSizeMB) {
        // The target is below the requested maximum, so the cache is trimmed further than the
        // limit. For example, 12 MB gives a limit of 10 MB; at 15 MB the method frees at least 5
        // MB.
        float limit = (float)(maxSizeMB/1.2);
        try {
            java.io.File dir = new java.io.File(CacheDirectory);

            // Only files matching FILES_FILTER are measured, so other files in the cache directory
            // neither trigger trimming nor count toward the size.
            float currentSizeMB = getCacheDirectorySizeInMB();
            if (currentSizeMB >= limit) {
                // This is the amount in MB that still has to be removed. Each deleted file's size
                // is subtracted from it below.
                float freeSpaceMB = currentSizeMB - limit;

                //get files
                java.io.File[] files = dir.listFiles(FILES_FILTER);
                // Each Pair reads lastModified and the file size once, so the sort is not affected
                // by files changing while it runs.
                Pair[] pairs = new Pair[files.length];
                //loop through files
                for (int i = 0; i < files.length; i++)
                    pairs[i] = new Pair(files[i]);
                //sort
                Arrays.sort(pairs);
                //delete
                for (int i = 0; i < files.length; i++) {
                    // The loop deletes the file before checking the remainder, so the last
                    // deletion can go past the target. For example, with 5 MB needed and files of
                    // 3 MB and 4 MB, both are deleted.
                    pairs[i].f.delete();
                    freeSpaceMB -= pairs[i].size;
                    if (freeSpaceMB <= 0)
                        break;
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            // Any exception gives false. Files already deleted before the exception stay deleted.
            return false;
        }

        return true;
    }

    //класс пары файл/дата
    private static class Pair implements Comparable<Object> {
        /**
         * Holds a cache file together with the modification time and the size in MB captured when
         * it was built, for ClearCacheBySize.
         */
        public File f;
        public long lastModified;
        public float size; //размер в МБ

        public Pair(File f) {
            this.f = f;
            this.lastModified = f.lastModified();
            // The size is converted to MB with float division, so 524288 bytes becomes 0.5.
            this.size = f.length() / 1048576f;
        }

        @Override
        public int compareTo(Object o) {
            long l = ((Pair)o).lastModified;
            // Times are compared directly instead of subtracted, which avoids overflowing an int
            // when two long timestamps are far apart.
            return lastModified < l ? -1 : lastModified == l ? 0 : 1;
        }

    }

    /**
     * Size of the cache files in megabytes, as text
     */
    public static String getCacheDirectorySizeInMBString() {
        // String.format uses the default locale, so the decimal separator can change with the
        // locale. For example, 3145728 bytes gives "3.00MB" where a point is used.
        return String.format("%.2f", (getDirectorySize(new File(CacheDirectory)) / 1048576f)) + "MB";
    }

    /**
     * Size of the cache files in megabytes
     */
    public static float getCacheDirectorySizeInMB() {
        // Only entries matching FILES_FILTER are counted, both in the cache directory and in any
        // subdirectories that match it.
        return getDirectorySize(new File(CacheDirectory)) / 1048576f;
    }

    /**
     * Deletes the directory with all its contents
     */
    public static void DeleteDirectory(java.io.File dir) {
        // Works depth first, removing children before their directory, because File.delete only
        // removes an empty directory. A plain file is simply deleted.
        try {
            if (dir.isDirectory()) {
                for (java.io.File f : dir.listFiles()) {
                    DeleteDirectory(f);
                }
            }
            dir.delete();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Returns the total byte size of entries that match FILES_FILTER. A non-matching subdirectory
     * is skipped entirely, and a matching one is measured with the same filter. Returns 0 for a
     * missing directory.
     */
    private static long getDirectorySize(java.io.File dir) {
        long size = 0;
        try {
            if (dir.exists()) {
                java.io.File[] folder = dir.listFiles(FILES_FILTER);
                for (int i = 0; i < folder.length; i++) {
                    if (folder[i].isDirectory()) {
                        size += getDirectorySize(folder[i]);
                    } else {//get file size
                        size += folder[i].length();
                    }
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return size;
    }

    /**
     * MD5 hash of the text, as hex
     */
    public static String MD5Filename(String url) {
        // Returns the 32-character lowercase hex MD5 of the text, used as a stable file name for a
        // key. Any failure, including a null argument, gives "".
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so a non-ASCII key hashes according to
            // that charset.
            digest.update(url.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF treats the byte as unsigned. A byte of -1 becomes "ff", and a
                // byte of 10 becomes "a", which the loop pads to "0a" so each byte always takes
                // two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return "";
    }

    /**
     * Whether the file can be opened for writing
     */
    public static boolean FileCanBeWritten(java.io.File file) {
        try {
            // In "rw" mode, RandomAccessFile creates the file if it is missing, so a successful
            // check can leave a new empty file behind.
            new java.io.RandomAccessFile(file, "rw").close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the string to the file
     */
    public static boolean WriteStringToFile(File file, String contents) {
        // A null encoding makes the overload below use the platform default charset.
        return WriteStringToFile(file, contents, null);
    }

    /**
     * Writes the string to the file
     */
    public static boolean WriteStringToFile(java.io.File file, String contents, String encoding) {
        java.io.OutputStreamWriter writer = null;
        try {
            // FileOutputStream without an append flag truncates the file, so any existing content
            // is replaced.
            if (encoding == null) {
                writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file));
            } else
                writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), encoding);
            writer.write(contents);
            // The true result is decided before the finally block closes the writer, and errors
            // from close are ignored.
            return true;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Appends to the end of the file
     */
    public static boolean AppendToFile(java.io.File file, String append) {
        // A missing file is created first so that a false result can tell apart a file that cannot
        // be created from a write that failed.
        if (file == null)
            return false; //no file
        if (!file.exists()) {
            try {
                if (!file.createNewFile())
                    return false; //file cannot be created
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
                return false;
            }
        }

        java.io.OutputStreamWriter writer = null;
        java.io.FileOutputStream stream = null;
        try {
            // The true flag opens the stream in append mode, so new text is added after the
            // existing content.
            stream = new java.io.FileOutputStream(file, true);
            writer = new java.io.OutputStreamWriter(stream);
            writer.append(append);
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            Log.e("AppendToFile", "File: " + file.toString());
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception ignored) {
            }
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Appends to the end of a file in the application files
     */
    public static boolean AppendToFile_old(java.io.File file, String append) {
        java.io.OutputStreamWriter writer = null;
        java.io.FileOutputStream stream = null;
        try {
            // openFileOutput resolves the given name inside the app's private files directory, and
            // MODE_APPEND keeps the existing content.
            stream = Application.context.openFileOutput(file.toString(), Context.MODE_APPEND);
            writer = new java.io.OutputStreamWriter(stream);
            writer.write(append);
            writer.flush();
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception ignored) {
            }
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Reads the contents of the file, or empty on failure
     */
    public static String ReadFileContents(java.io.File file) {
        // Any failure, such as a missing file, gives "", so an empty file and an unreadable one
        // return the same result.
        java.io.BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder(1000);
            br = new java.io.BufferedReader(new java.io.FileReader(file));
            // Each read appends only the r characters it actually filled, so a short final chunk
            // is copied correctly.
            char buffer[] = new char[1024];
            int r;
            while ((r = br.read(buffer)) != -1) {
                sb.append(String.valueOf(buffer, 0, r));
                buffer = new char[1024];
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception re) {
            }
        }
        return "";
    }

    /**
     * Reads the contents of the asset file, or empty on failure
     */
    public static String ReadAssetFile(String fileName) {
        try {
            // The buffer is sized from available() and filled with one read, then decoded with the
            // platform default charset. Any exception gives "".
            InputStream is = Application.context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Copies the asset file to the given destination file
     */
    public static boolean CopyAssetFile(String assetFile, File destinationFile) {
        // Empty or null arguments are rejected before any stream is opened, and the reason is
        // logged.
        if (Strings.isEmptyOrNull(assetFile)) {
            Log.e("CopyAssetFile", "ERROR: Empty asset filename.");
            return false;
        }
        if (destinationFile == null) {
            Log.e("CopyAssetFile", "ERROR: Empty destination file.");
            return false;
        }
        AssetManager assManager = Application.context.getAssets();
        OutputStream out = null;
        InputStream in = null;
        try {
            in = assManager.open(assetFile);
            // FileOutputStream overwrites an existing destination file and does not create missing
            // parent directories.
            out = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The input is closed early here and closed again in the finally block, and errors
            // from that second close are ignored.
            in.close();
            out.flush();
            return true;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * Copies the apk from the assets and schedules its installation
     */
    public static boolean InstallAssetAPK(String assetFile) {
        if (Strings.isEmptyOrNull(assetFile)) {
            Log.e("InstallAssetAPK", "ERROR: Empty asset filename.");
            return false;
        }
        // The target path is SDCARD_ROOT followed directly by the name, so a separator appears
        // only if SDCARD_ROOT ends with one, as it does after Initialize.
        File f = new File(SDCARD_ROOT + ".iaa.tmp.apk");
        boolean success = CopyAssetFile(assetFile, f);
        if (success) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK MIME type on a file URI lets the system choose a package installer to open
            // the copied file.
            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            try {
                // FLAG_ONE_SHOT lets the pending intent be sent only once. The alarm below fires
                // it on the RTC clock about 200 ms later.
                PendingIntent pendingIntent = PendingIntent.getActivity(Application.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager == null)
                    return false;
                // The method returns true once the alarm is scheduled, not once the installation
                // has happened.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the downloaded file for a 403 page
     */
    public static boolean CheckDownloadedFileForForbidden(java.io.File file) {
        // The check is an exact, case-sensitive substring match on the title tag. An unreadable
        // file reads as "" and so gives false.
        return (ReadFileContents(file).contains("<title>403 Forbidden</title>"));
    }

    /**
     * Checks the downloaded file for a 403 page
     */
    public static boolean CheckDownloadedFileForForbidden(String filename) {
        return (ReadFileContents(new java.io.File(filename)).contains("<title>403 Forbidden</title>"));
    }

    /**
     * Loads a saved state from the cache and deletes its file (null if there is none)
     */
    public static ArrayList<Object> LoadState(String name) {
        ArrayList<Object> state = null;
        String contents = "";
        // The key is hashed the same way as in GetTempFileByUrl. java.io.File collapses the
        // doubled separator below, so both methods point at the same cache file.
        String uid = LocalFiles.MD5Filename(name);
        java.io.File currentFile = new File(CacheDirectory + "/" + FILES_PREFIX + uid);
        try {
            if (currentFile.exists()) {
                contents = ReadFileContents(currentFile);
            }
        } catch (Exception ignored) {
        }
        // A missing, unreadable or blank file leaves state null without calling the serializer.
        if (!contents.trim().equals("")) {
            try {
                // Serializer.StringToObject turns the text into an object, which is cast to a
                // list. A parse error or a failed cast is caught and leaves state null.
                state = (ArrayList<Object>) com.galneno.controls.statics.Serializer.StringToObject(contents);
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
        // The file is deleted whether or not parsing succeeded, so a saved state can be loaded
        // only once.
        if (currentFile.exists())
            currentFile.delete();

        return state;
    }

    /**
     * Copies the file
     */
    public static boolean CopyFile(java.io.File src, java.io.File dst) {
        // Copies in 1 KB chunks and overwrites dst. Returns true only if the whole copy finished
        // without an exception.
        java.io.InputStream in = null;
        java.io.OutputStream out = null;
        boolean r = false;
        try {
            in = new java.io.FileInputStream(src);
            out = new java.io.FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int l;
            // The loop uses "> 0" as its stop test, which ends it at the end of the stream (-1)
            // just as "!= -1" does.
            while ((l = in.read(buffer)) > 0) {
                out.write(buffer, 0, l);
            }
            r = true;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        // The streams are closed on both the success and the failure path, and errors from closing
        // are ignored.
        try {
            if (in != null) in.close();
        } catch (Exception ignored) {
        }
        try {
            if (out != null) out.close();
        } catch (Exception ignored) {
        }
        return r;
    }

    /**
     * Deletes the incomplete downloads
     */
    public static void DeleteIncompleteDownloads(java.io.File directory) {
        // A null directory means the cache directory. Only its direct entries are checked, not
        // those in subdirectories.
        try {
            //directory
            if (directory == null)
                directory = new java.io.File(CacheDirectory);

            // The entries whose lowercased names end with SUFFIX_DOWNLOADING are selected. If
            // listFiles returns null, the loop throws and the exception is reported.
            java.io.File[] oldFiles = directory.listFiles(DOWNLOADING_FILES_FILTER);
            for (java.io.File f : oldFiles) {
                try {
                    f.delete();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Album directory inside the public pictures directory
     */
    public static String GetAlbumDirectory(String albumName) {
        try {
            // Only builds the path string; the album directory is not created. Returns null on
            // failure.
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName).toString();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    /**
     * MimeType of a file by its url
     *
     * @param urlString - url or path of the file
     * @return mimetype of the file
     */
    public static String GetMimeType(String urlString) {
        String type = null;
        try {
            // The extension is taken from the url or path, and the lookup gives null when there is
            // no extension or the extension is not known.
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(urlString);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return type;
    }

    /**
     * Converts bytes to megabytes
     */
    public static double BytesToMB(long Bytes) {
        // Converts bytes to mebibytes with two divisions by 1024, so 1572864 bytes gives 1.5.
        return (((double) Bytes / 1024) / 1024);
    }

    /**
     * Megabytes as a formatted string
     */
    public static String BytesToMB_Formatted(long Bytes) {
        // Strings.formatDoubleDecimalPlaces produces the number with two decimal places, and "MB"
        // is appended.
        return Strings.formatDoubleDecimalPlaces(BytesToMB(Bytes), 2) + "MB";
    }

    public static String GetLastPathComponent(java.io.File file) {
        // The absolute path is used, so a relative File still yields its real last component.
        return GetLastPathComponent(file.getAbsolutePath());
    }

    public static String GetLastPathComponent(String filePath) {
        // Splits on "/" only. "/a/b/c.txt" gives "c.txt", and because split drops trailing empty
        // strings, "/a/b/" gives "b".
        String[] parts = filePath.split("/");
        // A path made only of separators, such as "/", splits into no parts and gives "".
        return parts.length == 0 ? "" : parts[parts.length - 1];
    }

    public static boolean Unzip(java.io.File zipFile, java.io.File targetDirectory) {
        try {
            // The target directory is created first so that the canonical path checks and file
            // writes below have a base to resolve against.
            if (!targetDirectory.exists()){
                targetDirectory.mkdirs();
            }
            String targetFullname = targetDirectory.getAbsolutePath() + (zipFile.getAbsolutePath().endsWith("/") ? "" : "/");

            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // skip entries that would land outside the target directory
                if (!new java.io.File(targetFullname + filename).getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + java.io.File.separator)) {
                    // Skips any entry whose canonical path does not lie under the target
                    // directory, such as a name containing "../" segments, so nothing is written
                    // outside the target.
                    zis.closeEntry();
                    continue;
                }

                // Need to create directories if not exists, or it will generate an Exception...
                if (ze.isDirectory()) {
                    // Directory entries only create their directory. The continue skips the
                    // file-writing code below.
                    java.io.File fmd = new java.io.File(targetFullname + filename);
                    if (!fmd.exists()) {
                        fmd.mkdirs();
                    }
                    continue;
                }

                // Parent directories are created because a file entry can come before its
                // directory entry, or the directory may have no entry at all.
                new java.io.File(targetFullname + filename).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(targetFullname + filename);
                // Reading from the ZipInputStream returns -1 at the end of the current entry, so
                // each file gets exactly its own bytes.
                while ((size = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            // Any exception ends the extraction with false, and the files already written stay in
            // place.
            return false;
        }
        return true;
    }

    public static boolean ZipFile(java.io.File existingDirectoryOrExistingFile, java.io.File zipFileFullname) {
        // Returns false for null arguments before anything is created. An existing zip file at the
        // destination is overwritten.
        if (null == existingDirectoryOrExistingFile ||
                null == zipFileFullname) {
            return false;
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(zipFileFullname.getAbsolutePath());
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            // A single file becomes one entry named by its last path component, with no
            // directories in the name.
            if (!existingDirectoryOrExistingFile.isDirectory()) {
                // section 1: there's only one file to be zipped.
                byte data[] = new byte[2048];
                FileInputStream fileInputStream = new FileInputStream(existingDirectoryOrExistingFile.getAbsoluteFile());
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                ZipEntry zipEntry = new ZipEntry(GetLastPathComponent(existingDirectoryOrExistingFile));
                zipOutputStream.putNextEntry(zipEntry);
                int byteCount;
                while ((byteCount = bufferedInputStream.read(data, 0, 2048)) != -1) {
                    zipOutputStream.write(data, 0, byteCount);
                }
            } else {
                // section 2: Whole directory should be zipped.
                if (!zipSubFolder(zipOutputStream, existingDirectoryOrExistingFile, existingDirectoryOrExistingFile.getParent().length())) { zipOutputStream.close(); return false; }
            }
            // Closing the zip stream writes the archive's central directory, so the archive is not
            // complete until this call succeeds.
            zipOutputStream.close();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
        return true;
    }

    /**
     * Private method to zip files in sub-folders, by recursively traveling.
     */
    private static boolean zipSubFolder(ZipOutputStream out, java.io.File folder, int basePathLength) {
        try {
            // listFiles returns null when the path is not a readable directory. That is reported
            // as false, and ZipFile then closes the stream and fails.
            java.io.File[] fileList = folder.listFiles();
            if (null == fileList) {
                return false;
            }

            BufferedInputStream origin = null;
            for (java.io.File file : fileList) {
                if (!file.isDirectory()) {
                    byte[] data = new byte[2048];
                    String unmodifiedFilePath = file.getPath();
                    // The entry name is the path with the parent's length removed. For example,
                    // with a folder /x/logs the parent "/x" has length 2, so /x/logs/a.txt becomes
                    // "/logs/a.txt".
                    String relativePath = unmodifiedFilePath.substring(basePathLength);
                    FileInputStream fileInputStream = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fileInputStream, 2048);
                    ZipEntry zipEntry = new ZipEntry(relativePath);
                    out.putNextEntry(zipEntry);
                    int bytesCount;
                    while ((bytesCount = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, bytesCount);
                    }
                    origin.close();
                } else {
                    // Subfolders are zipped recursively with the same base length, so their
                    // entries keep the folder structure. An empty folder produces no entry.
                    if (!zipSubFolder(out, file, basePathLength)) return false;
                }
            }
            return true;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return false;
    }

    /**
     * File path of a content or file uri
     */
    public static String GetFilePathFromUri(Uri fileUri) {
        // Returns null for a null URI, for any scheme other than content or file, and for any
        // failure.
        if (fileUri == null)
            return null;
        String filePath = null;
        try {
            // A content URI is resolved by querying its "_data" column through the
            // ContentResolver. A null cursor causes an exception here, which is caught and gives
            // null.
            if (fileUri.getScheme().equalsIgnoreCase("content")) {
                String[] projection = {"_data"};
                Cursor cursor = Application.context.getContentResolver().query(fileUri, projection, null, null, null);
                // getColumnIndexOrThrow throws if the provider has no "_data" column, and the
                // catch block then leaves filePath null.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
            } else if (fileUri.getScheme().equalsIgnoreCase("file")) {
                filePath = fileUri.getPath();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return filePath;
    }

    /**
     * File of a content or file uri
     */
    public static java.io.File GetFileFromUri(Uri fileUri) {
        // A null path gives a null File, so callers must check the result before using it.
        String path = GetFilePathFromUri(fileUri);
        if (path != null)
            return new java.io.File(path);
        else return null;
    }

    /**
     * Moves the file to another directory
     */
    public static boolean MoveFile(java.io.File fileToMove, String newPath) {
        java.io.InputStream in = null;
        java.io.OutputStream out = null;
        boolean failed = true;
        try {
            //create output directory if it doesn't exist
            java.io.File dir = new java.io.File(newPath);
            // The destination directory is created if it is missing. The file keeps its name
            // inside it.
            if (!dir.exists())
                dir.mkdirs();


            //get file name
            String fileName = fileToMove.getName();

            in = new java.io.FileInputStream(fileToMove);
            // The separator is added only when newPath lacks one, so "dir" and "dir/" both lead to
            // "dir/name".
            out = new java.io.FileOutputStream(newPath + (newPath.endsWith("/") ? "" : "/") + fileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            // delete the original file
            fileToMove.delete();
            // Success is set after the copy is complete, even if deleting the original failed. Any
            // exception before this point leaves the original file in place.
            failed = false;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
        }
        return !failed;
    }

    /**
     * Compares files by name, directories first
     */
    public static final Comparator<java.io.File> FILE_COMPARATOR = new Comparator<java.io.File>() {
        // Directories come before files. Within each group, items are ordered by lowercased name,
        // so "b" and "B" compare as equal.
        public int compare(java.io.File f1, java.io.File f2) {
            if (f1.isDirectory() && f2.isDirectory())
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            else if (f1.isDirectory())
                return -1;
            else if (f2.isDirectory())
                return 1;
            else
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    };

    public static final Comparator<java.io.File> FILE_COMPARATOR_BY_DATE_DESC = new Comparator<java.io.File>() {
        // Directories come before files, and each group is ordered from the oldest lastModified to
        // the newest.
        public int compare(java.io.File f1, java.io.File f2) {
            if (f1.isDirectory() && f2.isDirectory())
                return f1.lastModified() < f2.lastModified() ? -1 : f1.lastModified() == f2.lastModified() ? 0 : 1;
            else if (f1.isDirectory())
                return -1;
            else if (f2.isDirectory())
                return 1;
            else
                return f1.lastModified() < f2.lastModified() ? -1 : f1.lastModified() == f2.lastModified() ? 0 : 1;
        }
    };

    public static final Comparator<java.io.File> FILE_COMPARATOR_BY_DATE_ASC = new Comparator<java.io.File>() {
        // Files come before directories, and each group is ordered from the newest lastModified to
        // the oldest. ClearFilesBeforeDate depends on this order to walk files from oldest to
        // newest from the end of the array.
        public int compare(java.io.File f1, java.io.File f2) {
            if (f1.isDirectory() && f2.isDirectory())
                return f1.lastModified() < f2.lastModified() ? 1 : f1.lastModified() == f2.lastModified() ? 0 : -1;
            else if (f1.isDirectory())
                return 1;
            else if (f2.isDirectory())
                return -1;
            else
                return f1.lastModified() < f2.lastModified() ? 1 : f1.lastModified() == f2.lastModified() ? 0 : -1;
        }
    };
}
