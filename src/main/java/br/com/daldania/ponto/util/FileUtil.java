/*
 * File helpers for the app's storage: copying, naming, sizing, listing and locating files under a
 * root folder. The root comes from a saved setting. If that setting is blank or its folder is
 * gone, the root falls back to the app's external or internal files folder, which is then saved
 * back. Folders are created on access. Lookups and listings also search the extra storages
 * reported by StorageUtils, ignoring failures there, so the default root still answers.
 */
package br.com.daldania.ponto.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import androidx.core.content.FileProvider;

import br.com.daldania.ponto.app.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FileUtil {

    public static void copy(File src, File dst) {
        try {
            // Missing parent folders are created first; every exception, including a checked
            // IOException, is rethrown unchanged through sneakyThrow, so the method needs no
            // throws clause.
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            try (InputStream in = new FileInputStream(src)) {
                try (OutputStream out = new FileOutputStream(dst)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at end of stream; each chunk of up to 1024 bytes is written
                    // with its actual length.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static File getFile(String filename) {
        return new File(getRoot(), filename);
    }

    public static String getFileDate(File file) {
        return DateUtil.format(new Date(file.lastModified()), DateUtil.CustomStyle.DDMMYYYY_HHMM);
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public static File getFileFromAnyStorage(String filename) {
        // Checks the default root first, then each extra storage in list order; if no file exists
        // the default-root file is returned, so callers get a non-null path to test or create.
        File file = new File(getRoot(), filename);
        if (file.exists()) {
            return file;
        } else {
            try {
                List<Pair<String, String>> storages = StorageUtils.getStorageList();
                if (!storages.isEmpty()) {
                    for (Pair<String, String> storage : storages) {
                        File extFile = new File(getOrCreateDirectory(storage.second), filename);
                        if (extFile.exists()) {
                            return extFile;
                        }
                    }
                }
            } catch (Exception ignored) {}
            return file;
        }
    }

    public static String getFileName(File file) {
        return getFileName(file.getName());
    }

    public static String getFilePath(File file) {
        File parent = file.getParentFile();
        return parent != null ? parent.getAbsolutePath() : "/";
    }

    public static String getFileSize(File file) {
        float size = file.length();
        String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // use at most TB
        int unitNum = 0;

        // Divides only while the value is strictly above 1024 and a larger unit remains: 1536
        // bytes gives 1.50 KB, exactly 1024 stays in B, and huge sizes stop at TB.
        while (size > 1024 && unitNum < units.length - 1) {
            size /= 1024;
            unitNum++;
        }

        final DecimalFormat dec = new DecimalFormat("#,##0.00");
        return dec.format(size) + " " + units[unitNum];
    }

    public static File getNewFile(String path) {
        File file = getFile(path);
        if (!file.exists()) {
            return file;
        } else {
            // Reached only when the file exists; the path then needs a '.', since lastIndexOf
            // gives -1 otherwise and substring throws. report.csv becomes report (2).csv, then
            // report (3).csv, until a free name is found.
            String extension = path.substring(path.lastIndexOf('.'));
            String filename = path.substring(0, path.lastIndexOf('.'));
            int i = 2;
            while (file.exists()) {
                file = getFile(filename + " (" + i + ")" + extension);
                i++;
            }
            return file;
        }
    }

    public static int getPhotosCount(File photoFolder) {
        if (photoFolder == null) photoFolder = new File(getRoot(), "photos");

        // Keeps subfolders and .jpg files and recurses into each subfolder; a missing or
        // unlistable folder makes listFiles return null and adds 0.
        File[] subFolders = photoFolder.listFiles(pathname -> pathname.isDirectory() || pathname.getName().endsWith(".jpg"));

        int count = 0;

        if (subFolders != null && subFolders.length > 0) {
            for (File subFolder : subFolders) {
                if (subFolder.isDirectory()) {
                    count = count + getPhotosCount(subFolder);
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    public static File getRoot() {
        return getOrCreateDirectory(null);
    }

    public static Uri getUriFromFile(Context context, File file, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (intent != null) {
                // setFlags replaces any flags already on the intent with the read and write grants
                // the receiving app needs for the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            return FileProvider.getUriForFile(context, "br.com.daldania.ponto.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    private static File[] listFilesWithExtensions(String storagePath, final String... extensions) {
        return getOrCreateDirectory(storagePath).listFiles(pathname -> {
            for (String extension : extensions) {
                if (pathname.getName().endsWith(extension)) return true;
            }
            return false;
        });
    }

    public static File[] listFilesFromAnyStorage(final String... extensions) {
        List<File> files = new ArrayList<>();
        // Default-root files come first; files from other storages are added only if not already
        // present, comparing by path.
        File[] defaultFiles = listFilesWithExtensions(null, extensions);
        if (defaultFiles != null && defaultFiles.length > 0) {
            files = new ArrayList<>(Arrays.asList(defaultFiles));
        }
        try {
            List<Pair<String, String>> storages = StorageUtils.getStorageList();
            if (!storages.isEmpty()) {
                String defaultStorage = getDefaultStorageDirectory();
                for (Pair<String, String> storage : storages) {
                    if (!storage.second.equals(defaultStorage)) {
                        File[] extFiles = listFilesWithExtensions(storage.second, extensions);
                        if (extFiles != null && extFiles.length > 0) {
                            for (File extFile : extFiles) {
                                if (!files.contains(extFile)) {
                                    files.add(extFile);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        if (!files.isEmpty()) {
            defaultFiles = files.toArray(new File[0]);
            // Sorted newest first by modification time; an empty result is a zero-length array,
            // never null.
            Arrays.sort(defaultFiles, (o1, o2) -> (o1.lastModified() > o2.lastModified() ? -1 : (o1.lastModified() < o2.lastModified() ? 1 : 0)));
            return defaultFiles;
        }
        return new File[0];
    }

    public static File[] listFolders(File workingDir) {
        if (workingDir != null) {
            // Sorted by name, case-sensitively; null when workingDir is null or cannot be listed.
            File[] folders = workingDir.listFiles(File::isDirectory);
            if (folders != null && folders.length > 0) {
                Arrays.sort(folders, (o1, o2) -> o1.getName().compareTo(o2.getName()));
            }
            return folders;
        } else {
            return null;
        }
    }

    public static File[] listPhotos(File photoFolder) {
        if (photoFolder == null) photoFolder = new File(getRoot(), "photos");

        // Unlike getPhotosCount this goes one level only, returning subfolders and .jpg files
        // together; the result can be null.
        return photoFolder.listFiles(f -> f.isDirectory() || f.getName().endsWith(".jpg"));
    }

    private static String getDefaultStorageDirectory() {
        String rootPath = Settings.getNewStorageDirectory();
        // A blank or vanished saved path is replaced by the external files folder, or by the
        // internal one when shared storage is unavailable; saving is best-effort, and the path is
        // returned even if the save fails.
        if (rootPath.trim().isEmpty() || !new File(rootPath).exists()) {
            File root = MainApplication.getAppContext().getExternalFilesDir(null);
            if (root == null) root = MainApplication.getAppContext().getFilesDir();
            rootPath = root.getAbsolutePath();
            try {
                SharedPreferences.Editor editor = Settings.startEditor();
                Settings.setNewStorageDirectory(rootPath, editor);
                editor.apply();
            } catch (Exception ignored) {
            }
        }
        return rootPath;
    }

    private static File getOrCreateDirectory(String storagePath) {
        if (storagePath == null) {
            storagePath = getDefaultStorageDirectory();
        }

        File storageDirectory = new File(storagePath);
        // mkdir creates only the last folder level and its result is ignored, so the returned File
        // may still not exist.
        if (!storageDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            storageDirectory.mkdir();
        }
        return storageDirectory;
    }

    public static String getFileExtension(String filename) {
        // The extension keeps its dot and starts at the last dot: archive.tar.gz gives .gz, and a
        // name with no dot gives an empty string.
        int lastIndex = filename.lastIndexOf('.');
        return lastIndex != -1 ? filename.substring(lastIndex) : "";
    }

    public static String getFileName(String filename) {
        int lastIndex = filename.lastIndexOf('.');
        // archive.tar.gz gives archive.tar, and a name with no dot is returned whole.
        return lastIndex != -1 ? filename.substring(0, lastIndex) : filename;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees that branch end.
        throw (T) thrown;
    }
}
