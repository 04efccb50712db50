/*
 * Collects device performance figures into an immutable Snapshot. It reads CPU time and resident
 * memory from every numeric /proc entry it can open, and takes GPU load and clock from the first
 * usable file in fixed sysfs candidate lists. Total memory comes from ActivityManager and refresh
 * rate from the default display. The constructor caches the tick rate, page size and core count.
 * CPU percentage is a delta between consecutive sample calls, so state carries over from one call
 * to the next. Unreadable or malformed files yield 0 or null instead of exceptions.
 */
package com.caltania.core;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.system.Os;
import android.system.OsConstants;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class RuntimePerformanceMonitor {
    private static final File PROC_DIR = new File("/proc");
    /**
     * Tried in order, and the first file whose first line parses as a number wins.
     */
    private static final File[] GPU_PERCENT_FILES = {
        new File("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage"),
        new File("/sys/class/misc/mali0/device/gpu_busy"),
        new File("/sys/class/misc/mali0/device/utilization"),
        new File("/sys/kernel/gpu/gpu_busy"),
        new File("/sys/devices/platform/mali/utilization"),
        new File("/sys/devices/platform/1c500000.mali/utilization")
    };
    /**
     * Holds two numbers, busy and total, and is used only when no percentage file gives a value.
     */
    private static final File GPU_BUSY = new File("/sys/class/kgsl/kgsl-3d0/gpubusy");
    private static final File GPU_MODEL = new File("/sys/class/kgsl/kgsl-3d0/gpu_model");
    private static final File[] GPU_CLOCK_FILES = {
        new File("/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq"),
        new File("/sys/class/kgsl/kgsl-3d0/gpuclk"),
        new File("/sys/kernel/gpu/gpu_clock"),
        new File("/sys/class/devfreq/gpufreq/cur_freq")
    };
    private static final File GPU_CLOCK_MHZ = new File("/sys/class/kgsl/kgsl-3d0/clock_mhz");
    private static final File GPU_MAX_CLOCK = new File("/sys/class/kgsl/kgsl-3d0/max_gpuclk");

    private final ActivityManager activityManager;
    private final DisplayManager displayManager;
    /**
     * Reused and refilled on every sample call, which is one reason sample is synchronized.
     */
    private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    private final long clockTicksPerSecond;
    private final long pageSizeBytes;
    private final int processorCount;
    /**
     * -1 means there is no earlier sample yet, so the first CPU reading is null.
     */
    private long previousCpuTicks = -1;
    private long previousCpuSampleNanos = -1;

    public RuntimePerformanceMonitor(Context context) {
        Context applicationContext = context.getApplicationContext();
        activityManager = (ActivityManager)applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        displayManager = (DisplayManager)applicationContext.getSystemService(Context.DISPLAY_SERVICE);

        long ticksPerSecond = Os.sysconf(OsConstants._SC_CLK_TCK);
        // Falls back to 100 ticks per second when sysconf reports a non-positive value; the page
        // size below gets the same treatment.
        clockTicksPerSecond = ticksPerSecond > 0 ? ticksPerSecond : 100;

        long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
        pageSizeBytes = pageSize > 0 ? pageSize : 4096;
        processorCount = Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Synchronized because the CPU baseline fields and the shared MemoryInfo are updated in place
     * on each call.
     */
    public synchronized Snapshot sample() {
        activityManager.getMemoryInfo(memoryInfo);
        return new Snapshot(
            sampleCpuPercent(),
            readGpuPercent(),
            readGpuClockHz(),
            readLong(GPU_MAX_CLOCK),
            readAccessibleProcessRssBytes(),
            memoryInfo.totalMem,
            readRefreshRate()
        );
    }

    /**
     * Values from the clock files are taken as Hz. Otherwise clock_mhz is scaled, so 587 becomes
     * 587000000. It returns 0 when nothing is readable.
     */
    public static long readGpuClockHz() {
        for (File file : GPU_CLOCK_FILES) {
            long hz = readLong(file);
            if (hz > 0) return hz;
        }

        long mhz = readLong(GPU_CLOCK_MHZ);
        return mhz > 0 ? mhz * 1000000L : 0;
    }

    private Float sampleCpuPercent() {
        long now = System.nanoTime();
        long totalTicks = readAccessibleProcessCpuTicks();
        Float result = null;
        // Skips the calculation when there is no baseline, when the summed ticks fell (processes
        // that exited drop out of the sum), or when no time has passed.
        if (previousCpuTicks >= 0 && totalTicks >= previousCpuTicks && now > previousCpuSampleNanos) {
            double elapsedSeconds = (now - previousCpuSampleNanos) / 1_000_000_000.0;
            // Example: 250 new ticks at 100 per second over 2 s on 8 cores gives 250*100/100 =
            // 250, then /2 = 125, then /8 = 15.625 percent.
            double cpuPercent = ((totalTicks - previousCpuTicks) * 100.0 / clockTicksPerSecond)
                / elapsedSeconds / processorCount;
            result = (float)Math.max(0, Math.min(100, cpuPercent));
        }
        // The baseline is stored even when the result is null, so the next call has something to
        // compare against.
        previousCpuTicks = totalTicks;
        previousCpuSampleNanos = now;
        return result;
    }

    private static long readAccessibleProcessCpuTicks() {
        String[] entries = PROC_DIR.list((dir, name) -> name.matches("[0-9]+"));
        if (entries == null) return 0;

        long total = 0;
        for (String entry : entries) {
            String stat = readFirstLine(new File(PROC_DIR, entry + "/stat"));
            if (stat == null || stat.isEmpty()) continue;
            // The command name may contain spaces, so fields are counted from its closing parenthesis
            int separator = stat.lastIndexOf(')');
            if (separator < 0 || separator + 2 >= stat.length()) continue;
            // After ") " the first field is the process state, so index 11 and index 12 are the
            // fourteenth and fifteenth stat fields.
            String[] fields = stat.substring(separator + 2).trim().split("\\s+");
            // At least 13 fields are needed to reach index 12.
            if (fields.length <= 12) continue;
            try {
                // utime + stime
                total += Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            } catch (NumberFormatException ignored) {
            }
        }
        return total;
    }

    private long readAccessibleProcessRssBytes() {
        String[] entries = PROC_DIR.list((dir, name) -> name.matches("[0-9]+"));
        if (entries == null) return 0;

        long pages = 0;
        for (String entry : entries) {
            String statm = readFirstLine(new File(PROC_DIR, entry + "/statm"));
            if (statm == null || statm.isBlank()) continue;
            String[] fields = statm.trim().split("\\s+");
            if (fields.length < 2) continue;
            try {
                // second field is the resident set size in pages
                pages += Long.parseLong(fields[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        // Sums the resident pages of each readable process, so pages shared between processes are
        // counted once per process.
        return pages * pageSizeBytes;
    }

    public static Float readGpuPercent() {
        for (File file : GPU_PERCENT_FILES) {
            String value = readFirstLine(file);
            if (value == null || value.isBlank()) continue;
            // A value such as "37 %" becomes "37". A value that still fails to parse moves on to
            // the next candidate file.
            String cleaned = value.replace("%", "").trim();
            try {
                return Math.max(0, Math.min(100, Float.parseFloat(cleaned)));
            } catch (NumberFormatException ignored) {
            }
        }

        String value = readFirstLine(GPU_BUSY);
        if (value == null || value.isBlank()) return null;

        String[] fields = value.trim().split("\\s+");
        if (fields.length < 2) return null;
        try {
            long busy = Long.parseLong(fields[0]);
            long total = Long.parseLong(fields[1]);
            // A zero or negative total yields 0 instead of dividing.
            if (total <= 0) return 0f;
            // Example: 300 busy out of 1200 total gives 25 percent, clamped to 0..100.
            return (float)Math.max(0, Math.min(100, busy * 100.0 / total));
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    public static String readGpuModel() {
        String model = readFirstLine(GPU_MODEL);
        if (model == null || model.isBlank()) return null;

        model = model.trim();
        // Example: "Adreno640v2" keeps "640v2" after the first six characters, loses the trailing
        // "v2" and returns "Adreno 640".
        if (model.startsWith("Adreno") && model.length() > 6) {
            String suffix = model.substring(6).replaceAll("v\\d+$", "").trim();
            return "Adreno " + suffix;
        }
        return model;
    }

    private float readRefreshRate() {
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // Reports 0 when the default display is unavailable.
        return display != null ? display.getRefreshRate() : 0;
    }

    private static long readLong(File file) {
        String value = readFirstLine(file);
        // Missing, unreadable and non-numeric files all give 0, which callers treat as unknown.
        if (value == null) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    /**
     * Reads only the first line. It returns null on I/O or permission failure and also for an
     * empty file.
     */
    private static String readFirstLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * The Float fields are null when unknown, while the long and float fields use 0 for unknown.
     */
    public static final class Snapshot {
        public final Float cpuPercent;
        public final Float gpuPercent;
        public final long gpuClockHz;
        public final long gpuMaxClockHz;
        /**
         * Holds the summed RSS of the processes that were readable, not total memory minus
         * available memory.
         */
        public final long usedMemoryBytes;
        public final long totalMemoryBytes;
        public final float refreshRateHz;

        public Snapshot(Float cpuPercent, Float gpuPercent, long gpuClockHz, long gpuMaxClockHz, long usedMemoryBytes, long totalMemoryBytes, float refreshRateHz) {
            this.cpuPercent = cpuPercent;
            this.gpuPercent = gpuPercent;
            this.gpuClockHz = gpuClockHz;
            this.gpuMaxClockHz = gpuMaxClockHz;
            this.usedMemoryBytes = usedMemoryBytes;
            this.totalMemoryBytes = totalMemoryBytes;
            this.refreshRateHz = refreshRateHz;
        }
    }
}
