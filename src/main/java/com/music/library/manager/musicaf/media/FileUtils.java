/*
 * Locates storage volumes, tests and opens files for writing, recognizes audio files by extension
 * and triggers media rescans. Storage discovery reads /proc/mounts, vold.fstab and environment
 * variables and stores its findings in the static sdCardPath and externalSdCardPath fields, which
 * getStorageDirectories then reads, so detectExternalSdCard must run before those fields are used.
 * Writes go straight to a file when isWritable allows it and otherwise through a document URI
 * built from a tree URI kept in MusicaStorage; the MediaStore entry point falls back to that same
 * route. Directory listings keep folders and audio files, sorted by fileComparator.
 */
package com.music.library.manager.musicaf.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.StoragePaths;
import com.music.library.manager.musicaf.callback.Refreshable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

public class FileUtils {
    public enum AudioFormat {
        MP3,
        MP4,
        M4A,
        FLAC,
        WMA,
        OGG
    }
    private static final String TAG = "c";
    private static final Pattern slashPattern = Pattern.compile("/");
    private static Comparator<File> fileComparator;
    public static String MP3_EXT = ".mp3";
    public static String MP4_EXT = ".mp4";
    public static String M4A_EXT = ".m4a";
    public static String FLAC_EXT = ".flac";
    public static String OGG_EXT = ".ogg";
    public static String WMA_EXT = ".wma";

    static class MediaScanCallback implements MediaScannerConnection.MediaScannerConnectionClient {
        private Context context;
        private File file;
        private Refreshable callback;
        private MediaScannerConnection connection;
        public MediaScanCallback(Context context, File file, Refreshable callback) {
            this.context = context;
            this.file = file;
            this.callback = callback;
        }

        @Override
        public void onMediaScannerConnected() {
            // A null file means rescan every root from getStorageDirectories; each path is tried
            // separately so one failure does not stop the others.
            if (file == null) {
                List<String> rootDirs = getStorageDirectories(context);
                for (String path : rootDirs) {
                    try {
                        connection.scanFile(path, "audio/mp3");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    connection.scanFile(file.getAbsolutePath(), "audio/mp3");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The connection is closed when the first completion arrives, and the callback, if
            // given, is then told that content changed.
            connection.disconnect();
            if (callback != null) {
                callback.onChanged();
            }
        }
    }

    static {
        // Folders sort before files, and names compare case-insensitively in the default locale,
        // e.g. folder "Zed" comes before "a.mp3", and "A.mp3" before "b.mp3".
        fileComparator = new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory() && o2.isDirectory()) {
                    return o1.getName().toLowerCase(Locale.getDefault())
                            .compareTo(o2.getName().toLowerCase(Locale.getDefault()));
                }
                if (o1.isDirectory() && !o2.isDirectory()) {
                    return -1;
                }
                if (o2.isDirectory() && !o1.isDirectory()) {
                    return 1;
                }
                return o1.getName().toLowerCase(Locale.getDefault())
                        .compareTo(o2.getName().toLowerCase(Locale.getDefault()));
            }
        };
    }

    public static boolean copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies in 1024-byte chunks until read returns no more data, then closes both streams; it
        // returns true or throws, never false.
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
        is.close();
        os.close();
        return true;
    }

    public static String getStorageRoot(File file, Context context) {
        String[] storageRoots = getStorageRoots(context);
        try {
            for (int i=0; i < storageRoots.length; i++) {
                // Matching is by string prefix on the canonical path, so the first root that
                // begins it wins, e.g. "/storage/ABCD-1234/Music/a.mp3" yields
                // "/storage/ABCD-1234"; a null file, no match or an IOException gives null.
                if (file != null && file.getCanonicalPath().startsWith(storageRoots[i])) {
                    return storageRoots[i];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }



    public final static boolean isWritable(final File f) {
        if (f == null) {
            return false;
        }
        // Recorded so that a file created only by this probe is removed again at the end.
        boolean existedBefore = f.exists();
        try {
            FileOutputStream output = null;
            try {
                // Append mode opens without truncating, so probing an existing file leaves its
                // contents intact; failing to open means not writable.
                output = new FileOutputStream(f, true);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ex) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        boolean result = f.canWrite();

        // Ensure that file is not created during this process.
        if (!existedBefore) {
            f.delete();
        }

        return result;
    }

    public static OutputStream openOutputStream(Context context, File target) {
        try {
            // Files the app can write directly get a plain stream; anything else goes through the
            // document URI from getSdCardUri, which needs the tree grant saved in preferences.
            if (isWritable(target)) {
                return new FileOutputStream(target);
            } else {
                Uri sdCardUri = getSdCardUri(target, context);
                return context.getContentResolver().openOutputStream(sdCardUri);
            }
        } catch (IllegalArgumentException e) {
            // Any exception here is logged and ends in a null return, so callers must check for
            // null.
            if (target != null) {
                Log.e(TAG, "Error when copying file from " + target.getAbsolutePath(), e);
            } else {
                Log.e(TAG, "Error when copying file ", e);
            }
        }catch (Exception e) {
            if (target != null) {
                Log.e(TAG, "Error when copying file from " + target.getAbsolutePath(), e);
            } else {
                Log.e(TAG, "Error when copying file ", e);
            }

        }
        return null;
    }

    /**
     * Resolves the roots of the external storages from the app-specific external files
     * directories, leaving out the primary one.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getStorageRoots(Context context) {
        List<String> ret = new ArrayList<String>();
        for (File dir: context.getExternalFilesDirs("external")) {
            if (dir != null && !dir.equals(context.getExternalFilesDir("external"))) {
                // Cuts off the app-specific part, e.g.
                // "/storage/ABCD-1234/Android/data/<package>/files/external" becomes
                // "/storage/ABCD-1234", then canonicalizes it when possible.
                int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w("FileUtil", "Unexpected external file dir: " + dir.getAbsolutePath());
                } else {
                    String rootPath = dir.getAbsolutePath().substring(0, index);
                    try {
                        File rootFile = new File(rootPath);
                        rootPath = rootFile.getCanonicalPath();
                    } catch (IOException e) {
                        // ignore
                    }
                    ret.add(rootPath);
                }
            }
        }
        if (ret.isEmpty()) {
            // With no secondary volume found, one fixed path is returned so callers still get a
            // root.
            ret.add("/storage/sdcard1"); // fallback
        }
        return ret.toArray(new String[0]);
    }

    public static String getPrimaryStoragePath( Context context) {
        String primaryStoragePathCandidate = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
        // Keeps the part of the app files path before "/Android/data/<package>", stores it in
        // sdCardPath and returns it; when the marker is absent, the previous sdCardPath is
        // returned unchanged.
        int index = primaryStoragePathCandidate.indexOf("/Android/data/"+context.getPackageName());
        if ( index != -1 ) {
            sdCardPath = primaryStoragePathCandidate.substring(0, index);
        }
        return sdCardPath;
    }

    public static OutputStream openMediaStoreOutputStream(Context context, File target, long size) {
        try {
            String filePath = target.getAbsolutePath();
            String[] filePathTable = {filePath};
            ContentResolver resolver = context.getContentResolver();
            Uri fileUri = MediaStore.Files.getContentUri("external");
            // An existing MediaStore row with the same file path is deleted first, so the insert
            // creates one fresh row with this path and size, and the stream writes through its
            // content URI.
            resolver.delete(fileUri, MediaStore.Audio.AudioColumns.DATA + "=?", filePathTable);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.Audio.AudioColumns.SIZE, size);
            Uri result = resolver.insert(fileUri, values);
            return context.getContentResolver().openOutputStream(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the MediaStore route falls back to the direct or document-URI route.
            return openOutputStream(context, target);
        }
    }

    /**
     * Builds a map of distinct mounted storage roots keyed "sdCard", "externalSdCard", then
     * "sdCard_2", "sdCard_3" and so on in discovery order; "/mnt/sdcard" is always a candidate.
     */
    private static Map<String,File> getStorageVolumes() {
        Map<String,File> drives = new HashMap<String,File>(10);
        List<String> mounts = new ArrayList<String>(10);
        List<String> vold = new ArrayList<String>(10);
        mounts.add("/mnt/sdcard");
        vold.add("/mnt/sdcard");

        try {
            File mountFile = new File("/proc/mounts");
            if(mountFile.exists()){
                Scanner scanner = new Scanner(mountFile);
                while(scanner.hasNext()){
                    String line = scanner.nextLine();
                    // Only vold block-device mounts count; the second space-separated field of a
                    // /proc/mounts line is the mount point.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        if (!element.equals("/mnt/sdcard"))
                            mounts.add(element);
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Before Android M, vold.fstab dev_mount lines list the volumes: the third field is the
        // mount point with any ":" suffix removed, and when the file exists only mounts also
        // listed there are kept.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            try {
                File voldFile = new File("/system/etc/vold.fstab");
                if(voldFile.exists()){
                    Scanner scanner = new Scanner(voldFile);
                    while(scanner.hasNext()){
                        String line = scanner.nextLine();
                        if(line.startsWith("dev_mount")){
                            String[] lineElements = line.split(" ");
                            String element = lineElements[2];

                            if (element.contains(":"))
                                element = element.substring(0, element.indexOf(":"));

                            if (!element.equals("/mnt/sdcard"))
                                vold.add(element);
                        }
                    }
                    scanner.close();
                    for (int i = 0; i < mounts.size(); i++) {
                        String mount = mounts.get(i);
                        if (!vold.contains(mount))
                            mounts.remove(i--);
                    }
                    vold.clear();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<String> mountHash = new ArrayList<String>(10);

        for(String mount: mounts){
            File root = new File(mount);
            if (!root.exists()) {
                // A mount point missing under /mnt/media_rw/ is tried under /storage/, e.g.
                // "/mnt/media_rw/ABCD-1234" becomes "/storage/ABCD-1234".
                if ( mount.contains( "/mnt/media_rw/")) {
                    mount = mount.replace("/mnt/media_rw/", "/storage/");
                    root = new File(mount);

                }
            }
            if(root.exists() && root.isDirectory()){
                File[] list = root.listFiles();
                // The fingerprint lists each child's name hash and length, so two mount points
                // showing the same contents are counted once; an empty or unreadable directory
                // gives "[]", which matches other empty ones.
                String hash = "[";
                if(list!=null){
                    for(File f:list){
                        hash += f.getName().hashCode()+":"+f.length() + ", ";
                    }
                }
                hash += "]";
                if(!mountHash.contains(hash)){
                    // Keys follow how many drives are already stored: 0 gives "sdCard", 1 gives
                    // "externalSdCard", 2 gives "sdCard_2".
                    String key = "sdCard_" + drives.size();
                    if (drives.size() == 0)
                        key = "sdCard";
                    else if (drives.size() == 1)
                        key = "externalSdCard";
                    mountHash.add(hash);
                    drives.put(key, root);
                }
            }
        }

        mounts.clear();

        if(drives.isEmpty()){
            // An empty map is never returned; the platform's external storage directory becomes
            // "sdCard".
            drives.put("sdCard", Environment.getExternalStorageDirectory());
        }
        return drives;
    }

    public static void notifyMediaScanner(Context ctx, File file) {
        final Uri uri;
        // Without a file, the broadcast names the filesystem root as the scan target.
        if (file == null) {
            uri = Uri.fromFile(new File("/"));
        } else {
            uri = Uri.fromFile(file);
        }
        Intent scanFileIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        ctx.sendBroadcast(scanFileIntent);
    }

    private static String detectExternalSdCard() {
        File sdCard;
        File externalSdCard;

        // Both static path fields are updated here; with no second volume, externalSdCardPath
        // keeps its earlier value, initially empty.
        Map<String,File> drives = getStorageVolumes();
        sdCard = drives.get("sdCard");
        if (sdCard != null)
            sdCardPath = sdCard.getAbsolutePath();

        externalSdCard = drives.get("externalSdCard");
        if (externalSdCard != null)
            externalSdCardPath = externalSdCard.getAbsolutePath();

        return externalSdCardPath;
    }

    public static String externalSdCardPath = "";
    public static String sdCardPath = "";

    public static Uri getSdCardUri(File target, Context context) {
        String storageRoot = FileUtils.getStorageRoot(target, context);

        if (storageRoot == null) {
            return null;
        }

        String relativePath = null;
        try {
            String fullPath = target.getCanonicalPath();
            // E.g. root "/storage/ABCD-1234" and path "/storage/ABCD-1234/Music/a.mp3" give
            // "Music/a.mp3"; the +1 skips the separator. When the target is the root itself,
            // relativePath stays null.
            if (!storageRoot.equals(fullPath)) {
                relativePath = fullPath.substring(storageRoot.length() + 1);
            }
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            // Continue without a relative path.
        }


        MusicaStorage fileManagerPref = new MusicaStorage(context);
        // The base is the tree URI stored under AppState.sdCardPermittedKey; without it no URI can
        // be built and null is returned.
        String baseUriString = fileManagerPref.getStringPref(AppState.sdCardPermittedKey);
        Uri baseUri = null;
        if (baseUriString != null) {
            baseUri = Uri.parse(baseUriString);
        }
        if (baseUri == null) {
            return null;
        }

        // The relative path is encoded as one segment and appended to the tree URI string, so
        // "Music/a.mp3" becomes "Music%2Fa.mp3".
        Uri treeUri = Uri.parse(baseUri + Uri.encode(relativePath));
        DocumentFile.fromSingleUri(context, treeUri);

        return treeUri;
    }

    public static boolean isAudioFile(String name) {
        if (name == null) {
            return false;
        }

        // Lower-casing makes the suffix check case-insensitive, e.g. "Song.FLAC" is accepted.
        name = name.toLowerCase();
        return (
                name.endsWith(MP3_EXT)
                     || name.endsWith(MP4_EXT)
                     || name.endsWith(M4A_EXT)
                     || name.endsWith(FLAC_EXT)
                     || name.endsWith(WMA_EXT)
                     || name.endsWith(OGG_EXT)
        );
    }

    public static AudioFormat getAudioFormat(File file) {
        // The extension text is compared exactly, so only lower-case forms match; any other
        // extension returns MP3.
        if (getExtension(file).equals(MP3_EXT)) {
            return AudioFormat.MP3;
        } else if (getExtension(file).equals(MP4_EXT)) {
            return AudioFormat.MP4;
        } else if (getExtension(file).equals(M4A_EXT)) {
            return AudioFormat.M4A;
        } else if (getExtension(file).equals(FLAC_EXT)) {
            return AudioFormat.FLAC;
        } else if (getExtension(file).equals(WMA_EXT)) {
            return AudioFormat.WMA;
        }  else if (getExtension(file).equals(OGG_EXT)) {
            return AudioFormat.OGG;
        }
        return AudioFormat.MP3;
    }

    public static final boolean canWriteAll(List<File> files) {
        // Starts true, so an empty list, or one with only null or missing files, counts as
        // writable; the loop stops at the first existing file that fails isWritable.
        boolean retVal = true;
        for (File file: files) {
            if (file  != null && file.exists()) {
                retVal = isWritable(file);
                if (!retVal) {
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Each scan has its own connection, on which its callback scans and disconnects, so an earlier
     * scan still ends on the one it started. The scan itself starts in onMediaScannerConnected.
     */
    public static void scanMedia(Context context, File file, Refreshable callback) {
        MediaScanCallback client = new MediaScanCallback(context, file, callback);
        // The connection is stored on the client before connect so the client's callbacks can scan
        // through it and disconnect it.
        client.connection = new MediaScannerConnection(context, client);
        client.connection.connect();
    }

    public static List<String> getStorageDirectories(Context context) {
        // Final set of paths
        final List<String> rv = new ArrayList<String>();
        // External SD card, falling back to the secondary storage path
        String rawExternalStorage = detectExternalSdCard();
        // With no second volume from the mount tables, the first SECONDARY_STORAGE entry is tried.
        if (TextUtils.isEmpty(rawExternalStorage)) {
            rawExternalStorage = findSecondaryStoragePath();
        }

        if (TextUtils.isEmpty(rawExternalStorage) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] fs = context.getExternalFilesDirs(null);
            if (fs != null) {
                File emulatedStorageDir = context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
                String emulatedStorage = emulatedStorageDir != null ? emulatedStorageDir.getAbsolutePath() : "";
                String androidDataPart = "/Android/data/" + context.getPackageName();
                for (File f : fs) {
                    if (f == null) {
                        continue;
                    }

                    String path = f.getAbsolutePath();
                    int index = path.indexOf(androidDataPart);
                    if (index == -1) {
                        continue;
                    }

                    // Get the part which is equal on both paths
                    String commonPath = path.substring(0, index);
                    String emulatedCommonPath = emulatedStorage.substring(0, Math.max(0, emulatedStorage.indexOf(androidDataPart)));
                    // Check equality; the result is not used
                    boolean isEqual = commonPath.equals(emulatedCommonPath);
                }
            }
        }

        // The result holds at most two paths, primary first, and leaves out either one when it is
        // empty.
        String primaryStoragePath = FileUtils.sdCardPath ;
        if (!TextUtils.isEmpty(primaryStoragePath)) {
            rv.add(primaryStoragePath);
        }

        if (!TextUtils.isEmpty(rawExternalStorage)) {
            rv.add(rawExternalStorage);
        }

        return rv;
    }

    /**
     * Returns the first SECONDARY_STORAGE entry, split on the path separator, and stores it in
     * externalSdCardPath, e.g. "/storage/sdcard1:/storage/usbotg" gives "/storage/sdcard1"; when
     * the variable is unset, the current externalSdCardPath is returned.
     */
    private static String findSecondaryStoragePath() {
        Set<String> availableDirectoriesSet = new HashSet<>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if(TextUtils.isEmpty(rawExternalStorage)) {
                availableDirectoriesSet.add("/storage/sdcard0");
            } else {
                availableDirectoriesSet.add(rawExternalStorage);
            }
        } else {
            String rawUserId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = slashPattern.split(path);
                String lastFolder = folders[folders.length - 1];

                boolean isDigit = false;

                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }

                rawUserId = isDigit ? lastFolder : "";
            } else {
                rawUserId = "";
            }

            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorageTarget);
            } else {
                availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            String[] secondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);

            if (secondaryStorages != null && secondaryStorages.length > 0) {
                externalSdCardPath = secondaryStorages[0];
            }


            Collections.addAll(availableDirectoriesSet, secondaryStorages);
        }

        return externalSdCardPath;
    }

    public static List<File> listAudioFiles(final String dir) {
        List<File> files;
        List<File> supportedFiles = null;
        try {
            String finalLocation = dir;

            if (finalLocation == null) {
                // A null directory means the default directory from StoragePaths.
                finalLocation = StoragePaths.externalStorageDir;
            }

            File directory = new File(finalLocation);

            File[] fList = directory.listFiles();
            // listFiles gives null when the path is not a readable directory, and null is then
            // returned rather than an empty list.
            if (fList == null) {
                return null;
            }

            files = new ArrayList<File>(Arrays.asList(fList));
            supportedFiles = new ArrayList<File>();
            for (int i=0; i < files.size(); i++) {
                File file = files.get(i);
                String fileName = file.getName();
                // Hidden entries, whose names start with a dot, are skipped.
                if (fileName.startsWith(".")) {
                    continue;
                }
                // Folders are kept whatever they hold so the caller can browse into them; other
                // files only when isAudioFile accepts their name.
                if (file.isDirectory() || FileUtils.isAudioFile(fileName)) {
                    supportedFiles.add(file);
                }
            }
            Collections.sort(supportedFiles, fileComparator);
            files = supportedFiles;
        } catch(Exception e) {
            // Files collected so far are still returned
            files = supportedFiles;
            e.printStackTrace();
        }

        return files;
    }

    public static String getExtension(File file)  {
        // The name must contain a dot, since lastIndexOf gives -1 otherwise and substring throws;
        // the dot is included, e.g. "a.b.mp3" gives ".mp3".
        String thisName = file.getName();
        return thisName.substring(thisName.lastIndexOf('.'));
    }

}
