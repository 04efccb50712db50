/*
 * Collects the settings a launch actually resolved to (game id, container, Wine, translator,
 * graphics driver, DirectX wrapper, resolution, audio) into a string map and passes it to
 * RuntimeSupportEvidenceStore.resolved. The FEX flag picks the translator name, which source its
 * version comes from, the driver version and the driver provenance. Versions come from the
 * "version" key of the selected config sets, with fixed fallbacks when a set or key is missing.
 * Any runtime failure is swallowed, so capture never blocks a launch.
 */
package com.caltania.winns.runtime.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.caltania.container.Container;
import com.caltania.container.Shortcut;
import com.caltania.core.DefaultVersion;
import com.caltania.core.KeyValueSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the resolved launch settings into support evidence.
 */
public abstract class RuntimeSupportLaunchCapture {
  public static void capture(
      Context context,
      Intent session,
      Container container,
      Shortcut shortcut,
      SharedPreferences changes,
      String[] selectedGraphicsDriver,
      KeyValueSet[] selectedGraphicsDriverConfig,
      String dxWrapper,
      KeyValueSet[] dxWrapperConfig,
      String screenSize,
      String audioDriver) {
    // Without a container or a selected driver, nothing is recorded and the stored snapshot keeps
    // its earlier state.
    if (container == null || selectedGraphicsDriver == null || selectedGraphicsDriver.length == 0) {
      return;
    }
    try {
      Map<String, String> captured = new LinkedHashMap<>();
      // winnsCanonicalGameId wins; canonicalGameId is read only when it is null or empty. If both
      // are absent, gameId receives that empty or null value along with the session's target id.
      String canonical = shortcut == null ? null : shortcut.getExtra("winnsCanonicalGameId");
      if ((canonical == null || canonical.isEmpty()) && shortcut != null) {
        canonical = shortcut.getExtra("canonicalGameId");
      }
      captured.put("gameId", RuntimeSupportEvidence.gameId(
          canonical, session.getStringExtra("winns_runtime_target_id")));
      captured.put("containerId", Integer.toString(container.id));
      captured.put("runtimeArchitecture", container.getRuntimeFamily());
      captured.put("wineVersion", container.getWineVersion());
      boolean fex = container.isFexRuntime();
      captured.put("translator", fex ? "FEX" : "BOX64");
      // On FEX, an empty container FEX version is replaced by a fixed default; otherwise the
      // box64_version preference is used, with its own default.
      captured.put("translatorVersion", fex
          ? (container.getFexVersion().isEmpty() ? "2608" : container.getFexVersion())
          : changes.getString("box64_version", "0.4.0"));
      captured.put("graphicsDriver", selectedGraphicsDriver[0]);
      // FEX records the driver version as UNKNOWN; otherwise slot 0 of the driver config is used,
      // falling back to DefaultVersion.valueOf of the driver name.
      captured.put("graphicsDriverVersion", fex
          ? "UNKNOWN"
          : configVersion(selectedGraphicsDriverConfig, 0, DefaultVersion.valueOf(selectedGraphicsDriver[0])));
      captured.put("driverProvenance", fex ? "WINE_BUNDLED_BIONIC" : "SELECTED_GLIBC_ASSET");
      captured.put("dxWrapper", dxWrapper);
      captured.put("dxWrapperVersion", wrapperVersion(
          dxWrapper, dxWrapperConfig, selectedGraphicsDriver[0]));
      // vkd3dVersion is read from slot 1 of the wrapper config for every wrapper, not only vkd3d.
      captured.put("vkd3dVersion", configVersion(dxWrapperConfig, 1, "2.14.1"));
      captured.put("resolution", screenSize);
      captured.put("audioDriver", audioDriver);
      // resolved is the last step, so a failure on any earlier line leaves the snapshot untouched
      // rather than half-updated.
      RuntimeSupportEvidenceStore.resolved(context, session, captured);
    } catch (RuntimeException ignored) {
      // Support capture must not prevent an otherwise valid launch.
    }
  }

  /**
   * Picks the wrapper's version source: dxvk reads slot 0 with a DXVK default that depends on the
   * companion driver, wined3d reads slot 0, vkd3d reads slot 1, and cnc-ddraw ignores the config.
   * Any other name, including null, gives UNKNOWN, since equals is called on the literal.
   */
  static String wrapperVersion(String wrapper, KeyValueSet[] config, String companionDriver) {
    if ("dxvk".equals(wrapper)) {
      return configVersion(config, 0, DefaultVersion.DXVK(companionDriver));
    }
    if ("wined3d".equals(wrapper)) return configVersion(config, 0, "10.10");
    if ("vkd3d".equals(wrapper)) return configVersion(config, 1, "2.14.1");
    if ("cnc-ddraw".equals(wrapper)) return "6.6";
    return "UNKNOWN";
  }

  private static String configVersion(KeyValueSet[] configs, int index, String fallback) {
    // A null array, an index past the end or a null slot all give the fallback; for example, a
    // one-element array asked for index 1 returns the fallback.
    if (configs == null || index >= configs.length || configs[index] == null) return fallback;
    return configs[index].get("version", fallback);
  }
}
