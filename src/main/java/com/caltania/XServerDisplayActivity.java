/*
 * Plain stand-in for the engine's X server display, which runs the Wine/Box64 session of a
 * container or shortcut on screen. No guest runs in this build: the activity keeps the session
 * duties the launcher relies on. It takes the runtime session lease for the extras the engine
 * passes, records the launch settings as support evidence, shows a placeholder naming the target
 * and watches the (stand-in) X server with the guest session monitor. When the monitor ends the
 * session, or the user closes the screen, it publishes the session result and releases the lease.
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
import com.caltania.winhandler.WinHandler;
import com.caltania.winns.runtime.session.GuestSessionLifecycleCoordinator;
import com.caltania.winns.runtime.session.RuntimeSessionLease;
import com.caltania.winns.runtime.session.RuntimeSessionLeaseManager;
import com.caltania.winns.runtime.session.RuntimeSessionResult;
import com.caltania.winns.runtime.session.RuntimeSessionResultStore;
import com.caltania.winns.runtime.session.RuntimeSupportLaunchCapture;
import com.caltania.xconnector.UnixSocketConfig;
import com.caltania.xenvironment.RootFS;
import com.caltania.xenvironment.components.XServerComponent;
import com.caltania.xserver.XServer;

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
    private View xServerView;
    private XServerComponent xServerComponent;
    private GuestSessionLifecycleCoordinator sessionMonitor;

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

        XServer xServer = new XServer();
        xServerComponent = new XServerComponent(xServer,
            new UnixSocketConfig(new File(RootFS.find(this).getRootDir(), "tmp/.X11-unix/X0").getPath()));
        xServerComponent.start();
        sessionMonitor = new GuestSessionLifecycleCoordinator(directGameLaunch, shortcut != null ? shortcut.path : "",
            xServer, xServerComponent, new WinHandler(), event -> runOnUiThread(() -> endSession(event)));
        sessionMonitor.start();
    }

    /** Publishes the monitor's verdict once, releases the lease and closes the screen. */
    private void endSession(GuestSessionLifecycleCoordinator.TerminalEvent event) {
        if (!lease.isActive()) return;
        RuntimeSessionResult.Outcome outcome = RuntimeSessionResult.classifyOutcome(event.reason, event.rootExitStatus,
            event.directGameLaunch, event.observedStrongRuntimeActivity, event.observedApplicationWindow, event.durationMillis);
        RuntimeSessionResultStore.publish(this, new RuntimeSessionResult(sessionId, targetId, targetTitle, runtimeFamily,
            outcome, RuntimeSessionResult.Reason.valueOf(event.reason.name()), startedAtEpochMillis, System.currentTimeMillis(),
            event.rootExitStatus, event.observedTargetProcess, event.observedApplicationWindow,
            event.maxWindowsProcessCount, event.maxXClientCount, event.maxHostGuestProcessCount));
        // Closing the lease after publishing frees the launch reservation and the save gate.
        lease.close();
        xServerComponent.stop();
        if (!isFinishing()) finish();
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
        if (sessionMonitor != null) sessionMonitor.finishWithTerminalEventIfRunning();
        else if (lease != null) lease.close();
        super.onDestroy();
    }

    private void publishResult(RuntimeSessionResult.Outcome outcome, RuntimeSessionResult.Reason reason) {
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
