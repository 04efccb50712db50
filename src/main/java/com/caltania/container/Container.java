package com.caltania.container;

import android.os.Environment;

import com.caltania.core.FileUtils;
import com.caltania.core.WineInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One container: a directory with its JSON config file (.container) and its Wine prefix (.wine).
 * Values are read from the config document, so keys this class does not know are kept on save.
 */
public class Container {
    public static final String DEFAULT_DRIVES =
        "D:" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
            + "E:" + Environment.getExternalStorageDirectory().getAbsolutePath();
    /** A drive letter and its path, up to the next letter that starts a path or ends the list. */
    private static final Pattern DRIVE = Pattern.compile("([A-Za-z]):(.*?)(?=[A-Za-z]:(?:/|[A-Za-z]:|$)|$)");

    public final int id;
    private final File rootDir;
    private final JSONObject data;

    public static final class Drive {
        public final String letter;
        public final String path;

        Drive(String letter, String path) {
            this.letter = letter;
            this.path = path;
        }
    }

    Container(int id, File rootDir, JSONObject data) {
        this.id = id;
        this.rootDir = rootDir;
        this.data = data;
    }

    public File getRootDir() {
        return rootDir;
    }

    /** The Windows user folder inside the prefix; its Desktop holds the shortcuts. */
    public File getUserDir() {
        return new File(rootDir, ".wine/drive_c/users/xuser");
    }

    public File getConfigFile() {
        return new File(rootDir, ".container");
    }

    public String getName() {
        return data.optString("name", "Container-" + id);
    }

    public String getWineVersion() {
        return data.optString("wineVersion", WineInfo.MAIN_WINE_INFO.identifier());
    }

    public String getScreenSize() {
        return data.optString("screenSize", "1280x720");
    }

    public String getGraphicsDriver() {
        return data.optString("graphicsDriver", GraphicsDrivers.DEFAULT_DRIVER);
    }

    public String getGraphicsDriverConfig() {
        return data.optString("graphicsDriverConfig", "");
    }

    public String getDXWrapper() {
        return data.optString("dxwrapper", "wined3d");
    }

    public String getDXWrapperConfig() {
        return data.optString("dxwrapperConfig", "");
    }

    public String getAudioDriver() {
        return data.optString("audioDriver", "pulseaudio");
    }

    public String getAudioDriverConfig() {
        return data.optString("audioDriverConfig", "");
    }

    public String getWinComponents() {
        return data.optString("wincomponents", "");
    }

    public String getEnvVars() {
        return data.optString("envVars", "");
    }

    public String getBox64Preset() {
        String preset = data.optString("box64Preset", "");
        return preset.trim().isEmpty() ? "INTERMEDIATE" : preset;
    }

    public int getHudMode() {
        return data.optInt("hudMode", 0);
    }

    /** BOX64_WINE unless the extra winnsRuntimeFamily says otherwise. */
    public String getRuntimeFamily() {
        String family = getExtra("winnsRuntimeFamily");
        return family.trim().isEmpty() ? "BOX64_WINE" : family;
    }

    public boolean isFexRuntime() {
        return "FEX_ARM64EC".equals(getRuntimeFamily());
    }

    public String getHostAbi() {
        return getExtra("winnsHostAbi", isFexRuntime() ? "AARCH64_BIONIC" : "AARCH64_GLIBC");
    }

    public String getWineAbi() {
        return getExtra("winnsWineAbi", isFexRuntime() ? "ARM64EC_AARCH64_WOW64" : "X86_64_WOW64");
    }

    public String getFexPreset() {
        return getExtra("winnsFexPreset");
    }

    public String getFexVersion() {
        return getExtra("winnsFexVersion");
    }

    /** The configured list, or with allowFallback the fallback list when none is configured. */
    public String getCPUList(boolean allowFallback) {
        String cpuList = data.optString("cpuList", "");
        return cpuList.isEmpty() && allowFallback ? getFallbackCPUList() : cpuList;
    }

    public String getCPUListWoW64(boolean allowFallback) {
        String cpuList = data.optString("cpuListWoW64", "");
        return cpuList.isEmpty() && allowFallback ? getFallbackCPUListWoW64() : cpuList;
    }

    /** Every core, for example "0,1,2,3". */
    public static String getFallbackCPUList() {
        return cpuRange(0, Runtime.getRuntime().availableProcessors());
    }

    /** The upper half of the cores, where the faster cluster sits; one core gives "0". */
    public static String getFallbackCPUListWoW64() {
        int count = Runtime.getRuntime().availableProcessors();
        return cpuRange(count / 2, count);
    }

    private static String cpuRange(int from, int to) {
        StringBuilder list = new StringBuilder();
        for (int i = from; i < to; i++) list.append(list.length() > 0 ? "," : "").append(i);
        return list.toString();
    }

    /** Drives as written, "D:<path>E:<path>"; a letter with no path gives an empty path. */
    public List<Drive> drivesIterator() {
        List<Drive> drives = new ArrayList<>();
        Matcher matcher = DRIVE.matcher(data.optString("drives", DEFAULT_DRIVES));
        while (matcher.find()) drives.add(new Drive(matcher.group(1), matcher.group(2)));
        return drives;
    }

    public String getExtra(String name) {
        return getExtra(name, "");
    }

    /** Any JSON value is given as text, so a boolean true reads "true". */
    public String getExtra(String name, String fallback) {
        JSONObject extraData = data.optJSONObject("extraData");
        if (extraData == null || extraData.isNull(name)) return fallback;
        return String.valueOf(extraData.opt(name));
    }

    /** A null value removes the extra. */
    public void putExtra(String name, Object value) {
        try {
            JSONObject extraData = data.optJSONObject("extraData");
            if (extraData == null) {
                extraData = new JSONObject();
                data.put("extraData", extraData);
            }
            if (value == null) extraData.remove(name);
            else extraData.put(name, value);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Writes the config document through a temporary file, so a reader never sees half of it. */
    public boolean saveData() {
        File configFile = getConfigFile();
        File temporary = new File(rootDir, ".container.tmp");
        return FileUtils.writeString(temporary, data.toString()) && temporary.renameTo(configFile);
    }
}
