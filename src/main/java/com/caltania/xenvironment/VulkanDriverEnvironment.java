/*
 * Sets up the Vulkan loader for the selected graphics driver. enforce maps turnip and vortek to
 * fixed ICD manifest paths under an io root and points VK_DRIVER_FILES and VK_ICD_FILENAMES at
 * that manifest, clearing both for other drivers and throwing when the manifest file is absent.
 * For FEX, prepareFexTurnip writes a Turnip manifest that names the freedreno library inside the
 * Wine directory, and hasFexTurnipClosure checks whether the stored manifest still matches what
 * would be written now. Both FEX methods use the same manifest path and builder, so their results
 * stay consistent.
 */
package com.caltania.xenvironment;

import com.caltania.core.EnvVars;
import com.caltania.core.FileUtils;

import java.io.File;

/**
 * Points the Vulkan loader at the ICD manifest of the selected driver.
 * Turnip and Vortek are selected via VK_DRIVER_FILES and VK_ICD_FILENAMES;
 * other drivers leave those variables clear.
 */
public abstract class VulkanDriverEnvironment {
  private static final String TURNIP_MANIFEST =
      "usr/share/vulkan/icd.d/freedreno_icd.aarch64.json";
  private static final String VORTEK_MANIFEST =
      "usr/share/vulkan/icd.d/vortek_icd.aarch64.json";

  public static void enforce(File ioRoot, String graphicsDriver, EnvVars environment) {
    String manifest = manifestFor(graphicsDriver);
    // Clearing both variables stops values from an earlier setup from steering the loader for
    // other drivers.
    if (manifest == null) {
      environment.remove("VK_DRIVER_FILES");
      environment.remove("VK_ICD_FILENAMES");
      return;
    }

    File manifestFile = new File(ioRoot, manifest);
    // The variables are cleared before throwing, so a caller that catches the exception is not
    // left pointing at a missing file.
    if (!manifestFile.isFile()) {
      environment.remove("VK_DRIVER_FILES");
      environment.remove("VK_ICD_FILENAMES");
      throw new IllegalStateException(
          "Selected Vulkan ICD manifest is missing: " + manifestFile.getPath());
    }

    String manifestPath = manifestFile.getPath();
    // Both names are set to the same path; the Vulkan loader honours VK_DRIVER_FILES and accepts
    // the older VK_ICD_FILENAMES.
    environment.put("VK_DRIVER_FILES", manifestPath);
    environment.put("VK_ICD_FILENAMES", manifestPath);
  }

  public static File prepareFexTurnip(File containerRoot, String winePath) {
    File driver = fexTurnipDriver(containerRoot, winePath);
    if (!driver.isFile()) {
      throw new IllegalStateException(
          "FEX ARM64EC Bionic Turnip is missing: " + driver.getPath());
    }
    File manifest = new File(containerRoot, TURNIP_MANIFEST);
    File manifestDir = manifest.getParentFile();
    // && binds tighter than ||, so this fails only if there is no parent, or if the parent is not
    // a directory and cannot be created.
    if (manifestDir == null || !manifestDir.isDirectory() && !manifestDir.mkdirs()) {
      throw new IllegalStateException(
          "Unable to create FEX Vulkan ICD directory: " + manifest.getPath());
    }
    // The manifest is rewritten on every call, so it always reflects the current driver path.
    if (!FileUtils.writeString(manifest, buildFexTurnipManifest(driver))) {
      throw new IllegalStateException(
          "Unable to write FEX Vulkan ICD manifest: " + manifest.getPath());
    }
    return manifest;
  }

  /** True only when the generated manifest still points at the selected driver. */
  public static boolean hasFexTurnipClosure(File containerRoot, String winePath) {
    File driver = fexTurnipDriver(containerRoot, winePath);
    File manifest = new File(containerRoot, TURNIP_MANIFEST);
    if (!driver.isFile() || !manifest.isFile()) return false;
    try {
      // The comparison is exact; any difference in content, such as a moved Wine path, returns
      // false, as do read failures.
      return buildFexTurnipManifest(driver).equals(FileUtils.readString(manifest));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  static File fexTurnipDriver(File containerRoot, String winePath) {
    // Strips one leading slash so the Wine path resolves under the container root; for example,
    // "/opt/wine" gives containerRoot/opt/wine/lib/libvulkan_freedreno.so.
    String relativeWinePath = winePath.startsWith("/") ? winePath.substring(1) : winePath;
    return new File(containerRoot, relativeWinePath + "/lib/libvulkan_freedreno.so");
  }

  /**
   * library_path is driver.getPath() inserted verbatim, so the manifest text depends on how
   * containerRoot was written, and hasFexTurnipClosure compares against that same text.
   */
  static String buildFexTurnipManifest(File driver) {
    return "{\n"
        + "  \"file_format_version\": \"1.0.1\",\n"
        + "  \"ICD\": {\n"
        + "    \"library_path\": \"" + driver.getPath() + "\",\n"
        + "    \"library_arch\": \"64\",\n"
        + "    \"api_version\": \"1.4.346\"\n"
        + "  }\n"
        + "}\n";
  }

  /**
   * The driver name must match exactly and case-sensitively; anything else, including null,
   * returns null.
   */
  static String manifestFor(String graphicsDriver) {
    if ("turnip".equals(graphicsDriver)) {
      return TURNIP_MANIFEST;
    }
    if ("vortek".equals(graphicsDriver)) {
      return VORTEK_MANIFEST;
    }
    return null;
  }
}
