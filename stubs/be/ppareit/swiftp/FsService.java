// Stand-in for SwiFTP (be.ppareit.swiftp, GPL, not served by any registry): runs an Apache FtpServer with the FsSettings while the service lives.
package be.ppareit.swiftp;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.util.Log;

import com.dalvoro.util.DalvoRoBroadcastManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Unlike SwiFTP, which runs its own FTP listener and session threads, this stub serves through
 * Apache FtpServer: onCreate reads the port, credentials and chroot from FsSettings, gives the
 * named user write permission and, when enabled, an anonymous user with none, then starts the
 * server and broadcasts started, or on failure clears it, broadcasts failure and stops itself;
 * onDestroy stops it.
 */
public class FsService extends Service {
    private static FtpServer server;

    public static boolean isRunning() {
        return server != null && !server.isStopped();
    }

    /** The first non-loopback, non-link-local IPv4 address of this device (Wi-Fi, hotspot or LAN), or null. */
    public static InetAddress getLocalInetAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("FsService", e);
        }
        return null;
    }

    /** True when the active network is Wi-Fi or Ethernet. */
    public static boolean isConnectedToLocalNetwork() {
        ConnectivityManager cm = FsSettings.appContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            FtpServerFactory factory = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setPort(FsSettings.getPortNumber());
            factory.addListener("default", listener.createListener());
            List<Authority> write = Collections.singletonList(new WritePermission());
            factory.getUserManager().save(user(FsSettings.getUserName(), FsSettings.getPassWord(), write));
            if (FsSettings.allowAnoymous()) {
                factory.getUserManager().save(user("anonymous", null, Collections.emptyList()));
            }
            server = factory.createServer();
            server.start();
            report("be.ppareit.swiftp.FTPSERVER_STARTED");
        } catch (Exception e) {
            Log.w("FsService", "FTP server failed to start", e);
            server = null;
            report("be.ppareit.swiftp.FTPSERVER_FAILEDTOSTART");
            stopSelf();
        }
    }

    private static BaseUser user(String name, String password, List<Authority> authorities) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(FsSettings.getChrootDirAsString());
        user.setAuthorities(authorities);
        return user;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
            report("be.ppareit.swiftp.FTPSERVER_STOPPED");
        }
        super.onDestroy();
    }

    private void report(String action) {
        DalvoRoBroadcastManager.getInstance(this).sendBroadcast(action);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
