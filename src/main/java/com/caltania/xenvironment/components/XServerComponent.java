/*
 * Runs an X server endpoint on a Unix socket as an environment component. start builds one epoll
 * connector that passes client connections and requests to the server's handlers, then links
 * files/X0 to the socket; stop destroys the connector and removes that link.
 */
package com.caltania.xenvironment.components;

import android.system.Os;

import com.caltania.xconnector.UnixSocketConfig;
import com.caltania.xconnector.XConnectorEpoll;
import com.caltania.xenvironment.EnvironmentComponent;
import com.caltania.xserver.XClientConnectionHandler;
import com.caltania.xserver.XClientRequestHandler;
import com.caltania.xserver.XServer;

import java.io.File;

public class XServerComponent extends EnvironmentComponent {
    private final XServer xServer;
    private final UnixSocketConfig socketConfig;
    private volatile XConnectorEpoll connector;

    public XServerComponent(XServer xServer, UnixSocketConfig socketConfig) {
        this.xServer = xServer;
        this.socketConfig = socketConfig;
    }

    @Override
    public void start() {
        // Repeated start calls do nothing until stop clears the connector.
        if (connector != null) return;
        connector = new XConnectorEpoll(socketConfig, new XClientConnectionHandler(xServer), new XClientRequestHandler());
        connector.setInitialInputBufferCapacity(4096);
        connector.setInitialOutputBufferCapacity(4096);
        connector.setCanReceiveAncillaryMessages(true);
        connector.setMultithreadedClients(true);
        connector.start();
        createX0Symlink();
    }

    private void createX0Symlink() {
        try {
            File socketFile = new File(socketConfig.path);
            // The link is made only when the socket sits three levels below a directory named
            // files; for example, files/a/b/sock gives files/X0 pointing at files/a/b/sock.
            File x11TmpDir = socketFile.getParentFile() != null ? socketFile.getParentFile().getParentFile() : null;
            if (x11TmpDir != null) {
                File filesDir = x11TmpDir.getParentFile();
                if (filesDir != null && filesDir.getName().equals("files")) {
                    File x0Link = new File(filesDir, "X0");
                    // Any old link is removed first because creating a symlink over an existing
                    // path fails; every error here is swallowed.
                    x0Link.delete();
                    Os.symlink(socketConfig.path, x0Link.getAbsolutePath());
                }
            }
        } catch (Throwable e) { /* ignore */ }
    }

    @Override
    public void stop() {
        if (connector != null) {
            connector.destroy();
            connector = null;
            try {
                // This is the same path walk as createX0Symlink, and failures are ignored so stop
                // still completes.
                File socketFile = new File(socketConfig.path);
                File x11TmpDir = socketFile.getParentFile() != null ? socketFile.getParentFile().getParentFile() : null;
                if (x11TmpDir != null) {
                    File filesDir = x11TmpDir.getParentFile();
                    if (filesDir != null) {
                        new File(filesDir, "X0").delete();
                    }
                }
            } catch (Throwable e) { /* ignore */ }
        }
    }
    
    public int getConnectedClientCount() {
        // The local copy avoids a null dereference if stop clears the field between the check and
        // the call.
        XConnectorEpoll currentConnector = connector;
        return currentConnector != null ? currentConnector.getClientCount() : 0;
    }
}
