/*
 * Plain stand-in for the engine's X server display, which runs the Wine/Box64 session of a
 * container or shortcut on screen. No guest runs in this build: the activity keeps the session
 * duties the launcher relies on. It takes the runtime session lease for the extras the engine
 * passes, records the launch settings as support evidence, shows a placeholder naming the target,
 * and when it closes publishes the session result and releases the lease.
 */
package com.caltania;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.container.DXWrappers;
import com.caltania.container.GraphicsDrivers;
import com.caltania.container.Shortcut;
import com.caltania.container.ShortcutRuntimePolicy;
import com.caltania.winns.runtime.session.GuestSessionLifecyclePolicy;
import com.caltania.winns.runtime.session.RuntimeSessionLease;
import com.caltania.winns.runtime.session.RuntimeSessionLeaseManager;
import com.caltania.winns.runtime.session.RuntimeSessionResult;
import com.caltania.winns.runtime.session.RuntimeSessionResultStore;
import com.caltania.winns.runtime.session.RuntimeSupportLaunchCapture;

import java.io.File;
import java.util.UUID;

public class XServerDisplayActivity extends AppCompatActivity {
    private RuntimeSessionLease lease;
    private String sessionId;
    private String targetId;
    private String targetTitle;
    private String runtimeFamily;
    private long startedAtEpochMillis;
    private boolean directGameLaunch;
    private boolean resultPublished;
    private View xServerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        sessionId = intent.getStringExtra("winns_runtime_session_id");
        if (sessionId == null || sessionId.trim().isEmpty()) sessionId = UUID.randomUUID().toString();
        targetId = orEmpty(intent.getStringExtra("winns_runtime_target_id"));
        targetTitle = orEmpty(intent.getStringExtra("winns_runtime_target_title"));
        runtimeFamily = orEmpty(intent.getStringExtra("winns_runtime_family"));
        startedAtEpochMillis = intent.getLongExtra("winns_runtime_started_at_epoch_millis", System.currentTimeMillis());
        String shortcutPath = intent.getStringExtra("shortcut_path");
        directGameLaunch = shortcutPath != null;

        lease = RuntimeSessionLeaseManager.tryAcquire(sessionId, targetId, targetTitle, runtimeFamily);
        if (lease == null) {
            publishResult(RuntimeSessionResult.Outcome.FAILED_TO_START, RuntimeSessionResult.Reason.RUNTIME_SESSION_BUSY);
            finish();
            return;
        }
        Container container = new ContainerManager(this).getContainerById(intent.getIntExtra("container_id", 0));
        if (container == null) {
            publishResult(RuntimeSessionResult.Outcome.FAILED_TO_START, RuntimeSessionResult.Reason.CONTAINER_NOT_FOUND);
            finish();
            return;
        }
        Shortcut shortcut = directGameLaunch ? new Shortcut(container, new File(shortcutPath)) : null;
        captureLaunchSettings(intent, container, shortcut);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("Caltania 运行时（占位）\n《" + targetTitle + "》\n" + container.getName()
            + "\n此构建不包含 Wine/Box64 运行时，游戏不会运行。");
        Button close = new Button(this);
        close.setText("结束运行");
        close.setOnClickListener(v -> finish());
        screen.addView(message);
        screen.addView(close);
        xServerView = screen;
        setContentView(screen);
    }

    private void captureLaunchSettings(Intent intent, Container container, Shortcut shortcut) {
        String graphicsDriver = shortcut != null ? shortcut.getExtra("graphicsDriver", container.getGraphicsDriver()) : container.getGraphicsDriver();
        String graphicsDriverConfig = shortcut != null
            ? shortcut.getExtra("graphicsDriverConfig", container.getGraphicsDriverConfig()) : container.getGraphicsDriverConfig();
        String dxWrapper = shortcut != null ? ShortcutRuntimePolicy.getDXWrapper(shortcut) : container.getDXWrapper();
        String dxWrapperConfig = shortcut != null ? ShortcutRuntimePolicy.getDXWrapperConfig(shortcut) : container.getDXWrapperConfig();
        RuntimeSupportLaunchCapture.capture(this, intent, container, shortcut,
            PreferenceManager.getDefaultSharedPreferences(this),
            GraphicsDrivers.parseIdentifiers(graphicsDriver),
            GraphicsDrivers.parseConfigs(graphicsDriver, graphicsDriverConfig),
            dxWrapper, DXWrappers.parseConfigs(dxWrapper, dxWrapperConfig),
            shortcut != null ? shortcut.getExtra("screenSize", container.getScreenSize()) : container.getScreenSize(),
            shortcut != null ? shortcut.getExtra("audioDriver", container.getAudioDriver()) : container.getAudioDriver());
    }

    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations() && lease != null) {
            // No guest ever started, so the session ends as a root exit without a handoff.
            GuestSessionLifecyclePolicy.TerminalReason reason = GuestSessionLifecyclePolicy.TerminalReason.ROOT_EXIT_WITHOUT_HANDOFF;
            publishResult(
                RuntimeSessionResult.classifyOutcome(reason, null, directGameLaunch, false, false,
                    System.currentTimeMillis() - startedAtEpochMillis),
                RuntimeSessionResult.Reason.valueOf(reason.name()));
            // Closing the lease after publishing frees the launch reservation and the save gate.
            lease.close();
        }
        super.onDestroy();
    }

    private void publishResult(RuntimeSessionResult.Outcome outcome, RuntimeSessionResult.Reason reason) {
        if (resultPublished) return;
        resultPublished = true;
        RuntimeSessionResultStore.publish(this, new RuntimeSessionResult(sessionId, targetId, targetTitle, runtimeFamily,
            outcome, reason, startedAtEpochMillis, System.currentTimeMillis(), null, false, false, 0, 0, 0));
    }

    public View getXServerView() {
        return xServerView;
    }

    /** The placeholder has no legacy menu, so no item is handled. */
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /** No guest takes input in this build, so there is nothing to release. */
    public void releaseGuestInputForMenu() {}

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
