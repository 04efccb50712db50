package com.caltania.core;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FileUtils {
    /** Returns the UTF-8 text, or null when the file cannot be read. */
    public static String readString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean writeString(File file, String data) {
        try {
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static boolean copy(File src, File dst) {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Deletes a file, or a directory with everything below it, without following links. */
    private static boolean delete(File file) {
        if (file == null) return false;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) clear(file);
        return file.delete();
    }

    /** Empties a directory and keeps the directory itself. */
    public static void clear(File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) return;
        for (File child : children) delete(child);
    }

    /** The part before the last '/' or '\', or "" for a bare name. */
    public static String getDirname(String path) {
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index >= 0 ? path.substring(0, index) : "";
    }

    /** The part after the last '/' or '\'. */
    public static String getName(String path) {
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    public static long getInternalStorageSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /** Reports the size of each file below file, one call per file, from a worker thread. */
    public static void getSizeAsync(File file, Callback<Long> onAddSize) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> addSizes(file, onAddSize));
        executor.shutdown();
    }

    private static void addSizes(File file, Callback<Long> onAddSize) {
        if (file == null || !file.exists()) return;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) addSizes(child, onAddSize);
        }
        else onAddSize.call(file.length());
    }

    /** Only file: uris name a path directly; any other uri gives null. */
    public static String getFilePathFromUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }
}
