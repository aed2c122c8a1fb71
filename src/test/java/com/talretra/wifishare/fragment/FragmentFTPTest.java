/*
 * Exercises the FTP channel of ActivityMain: starting and stopping the FsService, the settings
 * dialog and folder picker, and a real Apache Commons FTPClient that logs in over loopback. Before
 * each test, setUp writes a free port into FsSettings, builds ActivityMain and switches it to the
 * FTP channel through the channel menu. Robolectric only records startService and stopService
 * calls, so system() replays them by building or destroying the FsService and keeps it in the
 * service field. All UI actions go through tap(), which spaces clicks in looper time and runs the
 * work they post. stopServer destroys any running service and then the activity.
 */
package com.talretra.wifishare.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.ppareit.swiftp.FsService;
import be.ppareit.swiftp.FsSettings;

import com.dalvoro.util.UtilDateTime;
import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** FTP channel (home channel 5) from ActivityMain: start/stop, settings dialog, and a real FTP client on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FragmentFTPTest {
    /**
     * Its shadow holds the service start and stop requests that system() drains.
     */
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<ActivityMain> controller;
    ActivityMain main;
    /**
     * Set only by system() when it builds FsService; both system() and stopServer destroy it.
     */
    ServiceController<FsService> service;
    /**
     * A free port chosen for each test and written to FsSettings before the activity is built, so
     * the address checks expect this value.
     */
    int port;

    @Before
    public void openChannel5() throws Exception {
        Field last = UtilDateTime.class.getDeclaredField("lastClickTime"); // the clock restarts per test, this static does not
        last.setAccessible(true);
        last.setLong(null, 0);
        // Creates the external storage directory so the folder picker and the server roots used
        // below have a directory to list.
        Environment.getExternalStorageDirectory().mkdirs();
        port = freePort();
        FsSettings.setPortNumber(String.valueOf(port));
        main = (controller = Robolectric.buildActivity(ActivityMain.class).setup()).get();
        // Opens the channel menu and picks its rl_menu3 entry, which the tests then treat as the
        // FTP channel.
        tap(main.findViewById(R.id.iv_type));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.rl_menu3));
    }

    @After
    public void stopServer() {
        // Only tests that went through system() assigned service, so it is destroyed only while
        // isRunning() reports true.
        if (FsService.isRunning()) service.destroy();
        controller.destroy();
    }

    @Test
    public void startButtonStartsAndStopsServerAndShowsAddressAndAccount() throws Exception {
        tap(view(R.id.rl_ftp_start));
        // The button's paint color changes on the tap itself, before system() has run any service.
        assertEquals(0xff666666, rippleColor());
        // Without this replay the service would only be recorded, never created, and isRunning()
        // would stay false.
        system();
        assertTrue(FsService.isRunning());
        assertEquals("关闭", text(R.id.tv_start_hint));
        assertEquals("ftp://" + FsService.getLocalInetAddress().getHostAddress() + ":" + port + "/", text(R.id.tv_ftp_info_address));
        assertEquals("账号:ftp　密码:＊＊＊", text(R.id.tv_ftp_info_account));
        // The password is masked until the account line is tapped, and then it is shown in plain
        // text.
        tap(view(R.id.tv_ftp_info_account));
        assertEquals("账号:ftp　密码:ftp", text(R.id.tv_ftp_info_account));

        tap(view(R.id.rl_ftp_start));
        assertEquals(0xff0ad606, rippleColor());
        system();
        assertFalse(FsService.isRunning());
        assertEquals("启动", text(R.id.tv_start_hint));
        assertEquals(View.GONE, view(R.id.rl_connect_info).getVisibility());
    }

    @Test
    public void portInUseShowsFailureToast() throws Exception {
        // The port stays bound while system() starts the service, so the server cannot listen on
        // it and the failure path runs; the socket closes when the try block ends.
        try (ServerSocket busy = new ServerSocket(port)) {
            tap(view(R.id.rl_ftp_start));
            system();
        }
        assertFalse(FsService.isRunning());
        assertEquals("启动失败 请检查设置或WiFi连接", ShadowToast.getTextOfLatestToast());
        assertEquals("启动", text(R.id.tv_start_hint));
    }

    @Test
    public void leavingChannel5StopsServer() throws Exception {
        tap(view(R.id.rl_ftp_start));
        system();
        assertTrue(FsService.isRunning());
        tap(main.findViewById(R.id.iv_type));
        // Switching to the rl_menu0 entry requests a service stop, which system() then carries
        // out.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.rl_menu0));
        system();
        assertFalse(FsService.isRunning());
    }

    @Test
    public void settingsRefuseEmptyFieldsAndPortsOutOfRange() throws Exception {
        Dialog d = openSettings();
        // Each row gives port, account, password and the expected toast. For example, "21" is
        // below 1024 and "65536" is above 65535, so both are refused. An account of a single space
        // is refused like an empty one.
        String[][] cases = {{"", "a", "p", "请输入端口号"}, {"21", "a", "p", "请输入端口在1024~65535之间"},
                {"65536", "a", "p", "请输入端口在1024~65535之间"}, {"2121", " ", "p", "请输入登录账号"}, {"2121", "a", "", "请输入登录密码"}};
        for (String[] c : cases) {
            fill(d, c[0], c[1], c[2]);
            tap(d.findViewById(R.id.tv_positive));
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // A refused save leaves the dialog open, so the same dialog is refilled for the next
            // case.
            assertTrue(d.isShowing());
        }
        fill(d, "2121", "a", "p");
        ((TextView) d.findViewById(R.id.tv_dir)).setText("");
        tap(d.findViewById(R.id.tv_positive));
        assertEquals("请选择根目录", ShadowToast.getTextOfLatestToast());
        // None of the refused saves changed the stored port.
        assertEquals(port, FsSettings.getPortNumber());
    }

    @Test
    public void folderPickerListsFoldersAndGoesUp() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Creates a nested folder and a plain file so the picker can be seen listing only folders,
        // after a ".." entry.
        new File(root, "share/inner").mkdirs();
        new File(root, "file.txt").createNewFile();
        Dialog d = openSettings();
        tap(d.findViewById(R.id.rl_dir));
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.lv_data);
        assertEquals(Arrays.asList("..", "share"), items(list));
        // Position 1 is "share", so this enters it; position 0 is "..", which goes back up to the
        // root shown in the title.
        list.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList("..", "inner"), items(list));
        list.performItemClick(null, 0, 0);
        assertEquals(root.getCanonicalPath(), ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());
        list.performItemClick(null, 1, 0);
        tap(picker.findViewById(R.id.tv_positive));
        assertEquals(new File(root, "share").getCanonicalPath(), ((TextView) d.findViewById(R.id.tv_dir)).getText().toString());
    }

    @Test
    public void clientUsesAccountRootAndPortFromSettings() throws Exception {
        File share = new File(Environment.getExternalStorageDirectory(), "share");
        share.mkdirs();
        // A fixed seed gives the same 100000 bytes on every run, and the download and upload are
        // compared against them byte for byte.
        byte[] data = new byte[100000];
        new Random(7).nextBytes(data);
        Files.write(new File(share, "photo.bin").toPath(), data);
        tap(view(R.id.rl_ftp_start));
        system();

        Dialog d = openSettings();
        int newPort = freePort();
        fill(d, String.valueOf(newPort), "alice", "secret");
        tap(d.findViewById(R.id.rl_dir));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_data);
        list.performItemClick(null, items(list).indexOf("share"), 0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive));
        // Saving while the server runs stops it and closes the dialog, so the new settings take
        // effect only after another start.
        tap(d.findViewById(R.id.tv_positive));
        system();
        assertFalse(FsService.isRunning());
        assertEquals("启动", text(R.id.tv_start_hint));
        assertFalse(d.isShowing());

        tap(view(R.id.rl_ftp_start));
        system();
        assertTrue(text(R.id.tv_ftp_info_address).endsWith(":" + newPort + "/"));
        try {
            // Connection refused on the old port shows that the restarted server listens only on
            // the new one.
            new FTPClient().connect("127.0.0.1", port);
            throw new AssertionError("old port still served");
        } catch (ConnectException expected) {
        }
        FTPClient ftp = client(newPort);
        // Wrong passwords are refused, and so is an anonymous login, which has not been enabled
        // here; the anonymous attempt uses its own client.
        assertFalse(ftp.login("alice", "wrong"));
        assertFalse(client(newPort).login("anonymous", "me@example.com"));
        assertTrue(ftp.login("alice", "secret"));
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        // The listing starts inside the chosen share folder, where photo.bin is the only file so
        // far.
        assertEquals("photo.bin", ftp.listFiles()[0].getName());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("photo.bin", got));
        assertArrayEquals(data, got.toByteArray());
        assertTrue(ftp.storeFile("up.bin", new ByteArrayInputStream(data)));
        // The upload lands in the share folder on disk with identical bytes.
        assertArrayEquals(data, Files.readAllBytes(new File(share, "up.bin").toPath()));
        ftp.disconnect();
    }

    @Test
    public void anonymousLogsInOnlyWhenAllowed() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "pub").mkdirs();
        Dialog d = openSettings();
        // Tapping this row changes the anonymous setting; the default root is then served to
        // anonymous logins, and pub is listed first there.
        tap(d.findViewById(R.id.ll_anonymous));
        tap(d.findViewById(R.id.tv_positive));
        system();
        tap(view(R.id.rl_ftp_start));
        system();
        FTPClient ftp = client(port);
        assertTrue(ftp.login("anonymous", "me@example.com"));
        assertEquals("pub", ftp.listFiles()[0].getName());
        ftp.disconnect();
    }

    /** Stands for the system: runs the FsService start/stop the app asked for (Robolectric only records them). */
    void system() throws Exception {
        Intent i;
        // Each call pops one recorded start, so the loop ends once the queue is empty; only
        // FsService intents are acted on.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (FsService.class.getName().equals(i.getComponent().getClassName())) {
                // Builds the service with the recorded intent and runs onStartCommand with flags 0
                // and start id 1.
                service = Robolectric.buildService(FsService.class, i).create().startCommand(0, 1);
            }
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            if (FsService.class.getName().equals(i.getComponent().getClassName()) && FsService.isRunning()) service.destroy();
        }
        // 600 ms of looper time lets the callbacks posted by the service start or stop update the
        // fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    void tap(View v) {
        // Advances the looper clock 700 ms before each click so successive taps are spaced in
        // time, then runs the tasks the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Dialog openSettings() {
        tap(main.findViewById(R.id.iv_setting));
        return ShadowDialog.getLatestDialog();
    }

    static void fill(Dialog d, String port, String account, String password) {
        ((TextView) d.findViewById(R.id.et_port)).setText(port);
        ((TextView) d.findViewById(R.id.et_account)).setText(account);
        ((TextView) d.findViewById(R.id.et_password)).setText(password);
    }

    static List<String> items(ListView list) {
        List<String> names = new ArrayList<>();
        // Adapter items are folder names and are cast to String, in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    FTPClient client(int port) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", port);
        // Passive mode makes the client open each data connection to the server, so the server
        // never has to connect back to the client.
        ftp.enterLocalPassiveMode();
        return ftp;
    }

    View view(int id) {
        return main.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int rippleColor() throws Exception {
        // getDeclaredField finds only fields declared on the view's own runtime class, not on its
        // superclasses; setAccessible allows reading the field whatever its access modifier.
        Field paint = view(R.id.rb_ftp_start).getClass().getDeclaredField("paint");
        paint.setAccessible(true);
        return ((Paint) paint.get(view(R.id.rb_ftp_start))).getColor();
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed on return so the server
        // can bind that port next.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
