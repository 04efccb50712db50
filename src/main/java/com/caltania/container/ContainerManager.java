package com.caltania.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltania.core.Callback;
import com.caltania.core.FileUtils;
import com.caltania.xenvironment.RootFS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Containers live in rootfs home/xuser-<id> under the app's files folder. A directory reached
 * through a symbolic link, or one without a readable config, is not a container.
 */
public class ContainerManager {
    private static final Pattern CONTAINER_DIR = Pattern.compile("xuser-([1-9][0-9]{0,8})");
    private static final String EMPTY_REGISTRY = "WINE REGISTRY Version 2\n";
    /** One worker for every manager, so two creations never pick the same id. */
    private static final Executor CREATOR = Executors.newSingleThreadExecutor();

    private final File filesDir;
    private final File homeDir;
    private final ArrayList<Container> containers = new ArrayList<>();

    public ContainerManager(Context context) {
        filesDir = context.getFilesDir();
        homeDir = new File(RootFS.find(context).getRootDir(), "home");
        File[] dirs = homeDir.listFiles();
        if (dirs == null) return;
        Arrays.sort(dirs, Comparator.comparingInt(ContainerManager::containerIdOf));
        for (File dir : dirs) {
            int id = containerIdOf(dir);
            if (id <= 0 || !isTrustedDirectory(dir)) continue;
            String config = FileUtils.readString(new File(dir, ".container"));
            if (config == null) continue;
            try {
                containers.add(new Container(id, dir, new JSONObject(config)));
            }
            catch (JSONException ignored) {
                // An unparsable config leaves the directory out rather than guessing its settings.
            }
        }
    }

    private static int containerIdOf(File dir) {
        Matcher matcher = CONTAINER_DIR.matcher(dir.getName());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** A real directory below the files folder with no symbolic link on the way down. */
    private boolean isTrustedDirectory(File dir) {
        Path root = filesDir.toPath().toAbsolutePath().normalize();
        Path path = dir.toPath().toAbsolutePath().normalize();
        if (!path.startsWith(root) || path.equals(root)) return false;
        Path cursor = root;
        for (Path segment : root.relativize(path)) {
            cursor = cursor.resolve(segment);
            if (Files.isSymbolicLink(cursor)) return false;
        }
        return Files.isDirectory(path);
    }

    public ArrayList<Container> getContainers() {
        return containers;
    }

    public Container getContainerById(int id) {
        for (Container container : containers) if (container.id == id) return container;
        return null;
    }

    /** One past the highest id in use, counting directories that did not load. */
    public int getNextContainerId() {
        int maxId = 0;
        File[] dirs = homeDir.listFiles();
        if (dirs != null) for (File dir : dirs) maxId = Math.max(maxId, containerIdOf(dir));
        for (Container container : containers) maxId = Math.max(maxId, container.id);
        return maxId + 1;
    }

    /**
     * The .desktop files on the Desktop of the given container, or of every container when it is
     * null, in container then file-name order. Files that are not desktop entries are refused.
     */
    public ArrayList<Shortcut> loadShortcuts(Container container) {
        ArrayList<Shortcut> shortcuts = new ArrayList<>();
        for (Container candidate : containers) {
            if (container != null && candidate.id != container.id) continue;
            File desktopDir = new File(candidate.getUserDir(), "Desktop");
            if (!isTrustedDirectory(desktopDir)) continue;
            File[] files = desktopDir.listFiles((dir, name) -> name.endsWith(".desktop"));
            if (files == null) continue;
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                if (!file.isFile() || Files.isSymbolicLink(file.toPath())) continue;
                Shortcut shortcut = new Shortcut(candidate, file);
                if (shortcut.desktopEntry) shortcuts.add(shortcut);
            }
        }
        return shortcuts;
    }

    /**
     * Creates the container on a worker thread and hands it, or null on failure, to the callback
     * on the main thread.
     */
    public void createContainerAsync(JSONObject data, Callback<Container> callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        CREATOR.execute(() -> {
            Container container = createContainer(data);
            mainHandler.post(() -> {
                if (container != null) {
                    synchronized (containers) {
                        containers.add(container);
                    }
                }
                callback.call(container);
            });
        });
    }

    /** Writes the directory, its config (with "id") and the prefix skeleton Wine expects. */
    private Container createContainer(JSONObject data) {
        int id;
        synchronized (containers) {
            id = getNextContainerId();
        }
        File rootDir = new File(homeDir, "xuser-" + id);
        if (!rootDir.mkdirs()) return null;
        try {
            data.put("id", id);
            if (!data.has("name")) data.put("name", "Container-" + id);
            Container container = new Container(id, rootDir, data);
            File prefix = new File(rootDir, ".wine");
            boolean created = new File(prefix, "drive_c/windows").mkdirs()
                && new File(container.getUserDir(), "Desktop").mkdirs()
                && new File(rootDir, ".cache").mkdirs()
                && FileUtils.writeString(new File(prefix, "system.reg"), EMPTY_REGISTRY)
                && FileUtils.writeString(new File(prefix, "user.reg"), EMPTY_REGISTRY)
                && container.saveData()
                && isTrustedDirectory(rootDir);
            if (created) {
                return container;
            }
        }
        catch (JSONException ignored) {
            // Falls through to the cleanup below.
        }
        FileUtils.clear(rootDir);
        rootDir.delete();
        return null;
    }
}
