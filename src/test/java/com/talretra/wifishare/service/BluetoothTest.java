/*
 * Tests the Bluetooth channel on Robolectric's shadows: the adapter is set up as "Phone" and on, a
 * remote device is named "Peer", and ServiceBluetooth is bound through Device. The RefusingSocket
 * shadow makes connect fail for the REFUSER address only. Peer feeds one shadow socket's streams
 * into the app's own WiFiPort.BaseThread, running on its own thread, so the app's framing talks to
 * itself. Private state (mBluetoothPort, serverSocket, mHandler) is read with ReflectionHelpers.
 * Screens are checked and driven by visible text through views, shown and tap.
 */
package com.talretra.wifishare.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talretra.wifishare.Device;
import com.talretra.wifishare.R;
import com.talretra.wifishare.Wait;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.fragment.FragmentHome;
import com.talretra.wifishare.message.common.CommandHelper;
import com.talretra.wifishare.message.model.BaseMessage;
import com.talretra.wifishare.util.UtilFileAccess;
import com.dalvoro.util.DalvoRoBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The Bluetooth channel on Robolectric's Bluetooth shadows: status, receive page, send page, transfer, port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.RefusingSocket.class)
public class BluetoothTest {
    /**
     * Connecting to this address fails in RefusingSocket; every other address connects.
     */
    static final String REFUSER = "AA:BB:CC:DD:EE:01";

    /** Robolectric's socket, except that the device REFUSER turns connections away. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        /**
         * The real socket this shadow stands behind, used to read its remote device's address.
         */
        @RealObject BluetoothSocket real;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Throws before super.connect, so a refused socket never reaches the connected state.
            if (REFUSER.equals(real.getRemoteDevice().getAddress())) throw new IOException("refused");
            super.connect();
        }
    }

    /** The other phone: the app's own frame reader/writer on the far ends of the socket's streams. */
    static class Peer {
        /**
         * Each entry is a copy made by Message.obtain, because the looper recycles the original
         * after the callback.
         */
        final List<Message> got = new CopyOnWriteArrayList<>();
        final WiFiPort.BaseThread link;

        Peer(BluetoothSocket socket) {
            ShadowBluetoothSocket s = shadowOf(socket);
            // The sink yields what the app wrote to the socket, and the feeder supplies what the
            // app reads. The peer's reader and writer are therefore the app's writer and reader
            // crossed over.
            link = new WiFiPort(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))))
                    .new BaseThread(s.getOutputStreamSink(), s.getInputStreamFeeder());
            // readFrames blocks while it reads, so it gets its own thread. An IOException, such as
            // the stream closing, ends the thread quietly.
            new Thread(() -> {
                try {
                    link.readFrames();
                } catch (IOException ignored) {
                }
            }).start();
        }
    }

    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice peer;
    ServiceBluetooth service;
    ActivityMain main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        adapter.setName("Phone");
        // The name and address set here are what the status page must show.
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(peer).setName("Peer");
        service = Device.bind(app, ServiceBluetooth.class).get();
    }

    BluetoothPort port() {
        // Reads the service's private port. It is null until the service creates one, which
        // acceptPeer waits for.
        return ReflectionHelpers.getField(service, "mBluetoothPort");
    }

    View home() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentHome) return f.getView();
        // Fails the test when the activity holds no FragmentHome.
        throw new AssertionError("no home page");
    }

    /** Main screen, Home tab, channel picker, "Bluetooth". */
    void openChannel4() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Wait.idle(300);
        home().findViewById(R.id.iv_type).performClick();
        // rl_menu2, the picker's third row, is the Bluetooth channel.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_menu2).performClick();
        Wait.idle(300);
    }

    static void collect(View v, String text, List<View> out) {
        // Matches exact text only, and only views that isShown reports visible along with all
        // their ancestors.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), text, out);
    }

    /** The shown text views with this text. */
    List<View> views(String text) {
        List<View> out = new ArrayList<>();
        collect(main.getWindow().getDecorView(), text, out);
        return out;
    }

    boolean shown(String text) {
        return !views(text).isEmpty();
    }

    void tap(String text) {
        ((View) views(text).get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row connects 800 ms later
    }

    void found(BluetoothDevice device) {
        // Stands in for the system reporting a discovered device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The peer connects to the listening receive page. */
    Peer acceptPeer() throws Exception {
        // The serverSocket field is read only once the port has reached state 2.
        assertTrue(Wait.until(() -> port() != null && port().getState() == 2));
        BluetoothServerSocket server = ReflectionHelpers.getField(port(), "serverSocket");
        // deviceConnected makes the shadow server socket accept a socket from peer, which Peer
        // then wraps.
        Peer p = new Peer(shadowOf(server).deviceConnected(peer));
        assertTrue(Wait.until(() -> shown("已连接到: Peer")));
        return p;
    }

    @Test
    public void unavailableWithoutAdapter() throws Exception {
        // The adapter now reports no Bluetooth support at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openChannel4();
        assertTrue(shown("此设备不支持蓝牙 请选择其他连接方式"));
    }

    @Test
    public void disabledAsksToEnableThenShowsNameAndAddress() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        openChannel4();
        assertTrue(shown("蓝牙未开启 请先开启蓝牙"));
        // The app asked the system to turn Bluetooth on, but the adapter stays off until the test
        // changes its state.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertFalse(adapter.isEnabled());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON); // the user agrees
        // The state-change broadcast is how the app learns that Bluetooth came on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(Wait.until(() -> shown("蓝牙名称: Phone") && shown("蓝牙地址: 00:11:22:33:44:55") && shown("接收")));
    }

    @Test
    public void receivePageListensAsksDiscoverableAndAccepts() throws Exception {
        openChannel4();
        View hint = main.findViewById(R.id.tv_ble_ser_hint);
        assertTrue(Wait.until(() -> port() != null && port().getState() == 2 && hint.isShown()));
        // The receive page also asks for the device to be discoverable.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(main).getNextStartedActivity().getAction());
        acceptPeer();
        assertTrue(Wait.until(() -> !hint.isShown()));
        service.onDestroy(); // the system ends the service: its speed tick ends with it
        assertFalse(((Handler) ReflectionHelpers.getField(service, "mHandler")).hasMessages(7));
    }

    @Test
    public void sendPageDiscoversAndConnects() throws Exception {
        openChannel4();
        home().findViewById(R.id.iv_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_menu1).performClick();
        // The send page starts a discovery on opening.
        assertTrue(Wait.until(() -> shown("正在搜索蓝牙设备...") && adapter.isDiscovering()));
        // A discovery that finished with nothing found shows the empty hint.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(Wait.until(() -> shown("没有搜索到蓝牙设备~")));
        // No failed-connect toast may appear before any row is tapped.
        assertNotEquals("连接失败 请重试", ShadowToast.getTextOfLatestToast()); // nothing tapped yet

        tap("重新搜索蓝牙设备");
        found(peer);
        assertTrue(Wait.until(() -> shown("蓝牙名称: Peer")));
        BluetoothDevice refuser = adapter.getRemoteDevice(REFUSER);
        shadowOf(refuser).setName("Refuser");
        found(refuser);
        // A device with no name must not be listed.
        found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")); // no name: not listed
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(Wait.until(() -> shown("蓝牙名称: Refuser")));
        // Refuser must appear once, even after discovery finishes.
        assertEquals(1, views("蓝牙名称: Refuser").size());
        assertFalse(shown("蓝牙地址: AA:BB:CC:DD:EE:02"));

        tap("蓝牙名称: Refuser");
        // RefusingSocket makes this connect throw, and the app answers with a toast.
        assertTrue(Wait.until(() -> "连接失败 请重试".equals(ShadowToast.getTextOfLatestToast())));
        tap("蓝牙名称: Peer");
        assertTrue(Wait.until(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast())));
        // Once connected, the status shows the peer and its row leaves the list.
        assertTrue(Wait.until(() -> shown("已连接到: Peer") && shown("已连接") && !shown("蓝牙名称: Peer")));
    }

    File file(String name, int size) throws IOException {
        File f = new File(app.getFilesDir(), name);
        byte[] data = new byte[size];
        // Byte i is i*31 plus the name's length, so "a.txt" starts 5, 36, 67, …, and names of
        // different lengths give different bytes.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + name.length());
        Files.write(f.toPath(), data);
        return f;
    }

    void queue(File file) { // as FragmentFileListLocal.addNewFileAccess
        // Status 0 and type 0 are set as in FragmentFileListLocal.addNewFileAccess, with a
        // file-scheme uri.
        FileAccess f = new FileAccess();
        f.setDate(System.currentTimeMillis());
        f.setFileSize(file.length());
        f.setPath(file.getAbsolutePath());
        f.setStatus(0);
        f.setType(0);
        f.setUri(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
        new UtilFileAccess(app).addNewFile(f);
        // This broadcast tells the running FileAccessService that a new send record exists.
        DalvoRoBroadcastManager.getInstance(app).sendBroadcast("com.talretra.wifishare.common.ACTION_FILE_ACCESS_NEW", f);
    }

    @Test
    public void twoFilesEachWayOverBluetooth() throws Exception {
        // startService is only recorded under Robolectric, so the service is built and created
        // here directly.
        Robolectric.buildService(FileAccessService.class).create(); // ActivityMain's startService is only recorded
        openChannel4();
        Peer p = acceptPeer();
        File a = file("a.txt", 5000), b = file("b.bin", 70001);
        assertTrue(p.link.write(a.getPath(), null)); // returns after the app's FILE_CALLBACK
        assertTrue(p.link.write(b.getPath(), null));
        File c = file("c.txt", 3000), d = file("d.bin", 40000), gone = file("gone.txt", 10);
        queue(c);
        queue(gone);
        queue(d);
        // The file is deleted after being queued; the two others must still go out.
        assertTrue(gone.delete()); // removed from disk while queued: skipped, and the rest still goes out
        Wait.idle(500); // queued while the peer was still sending: nothing goes out yet
        // The first send record must still be STATUS_NORMAL, because nothing goes out while the
        // peer is sending.
        assertEquals(Integer.valueOf(FileAccess.STATUS_NORMAL), new UtilFileAccess(app).getAllFileSend(1, 10).get(0).getStatus());
        // After the peer's finish frame, the app sends its queue.
        p.link.write(CommandHelper.pkgFileFinish()); // the peer is done: the app sends its queue
        // Waits until the peer's handler has received a frame (what 16).
        assertTrue(Wait.until(() -> p.got.stream().anyMatch(m -> m.what == 16)));

        File inbox = new File(Environment.getExternalStorageDirectory(), "com.talretra.wirelessShare");
        for (File f : new File[]{a, b, c, d})
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(inbox, f.getName()).toPath()));
        List<FileAccess> sent = new UtilFileAccess(app).getAllFileSend(1, 10);
        // The deleted file's record is left out; the two others must be uploaded over Bluetooth.
        sent.removeIf(f -> f.getPath().equals(gone.getPath()));
        assertEquals(2, sent.size());
        for (FileAccess f : sent) {
            assertEquals(Integer.valueOf(FileAccess.STATUS_UPLOADED), f.getStatus());
            assertEquals(Integer.valueOf(FileAccess.TRANSFER_TYPE_BLUETOOTH), f.getFileTransferType());
        }
        // The Receive tab lists the two files the peer sent.
        main.findViewById(R.id.rl_2).performClick();
        assertTrue(Wait.until(() -> shown("a.txt") && shown("b.bin")));
    }

    @Test
    public void portStatesAndFrameSplitAcrossReads() throws Exception {
        List<Message> got = new CopyOnWriteArrayList<>();
        // A standalone port, outside the service, so its handler messages can be checked one by
        // one.
        BluetoothPort port = new BluetoothPort(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
        // start(false) leaves the port listening, with its serverSocket ready for deviceConnected.
        port.start(false);
        BluetoothServerSocket server = ReflectionHelpers.getField(port, "serverSocket");
        ShadowBluetoothSocket link = shadowOf(shadowOf(server).deviceConnected(peer));
        assertTrue(Wait.until(() -> port.getState() == 4));
        byte[] frame = CommandHelper.packMsg("hello");
        // Only the first 4 bytes arrive, then the rest after an idle, so the reader must hold a
        // partial frame until it is complete.
        link.getInputStreamFeeder().write(frame, 0, 4);
        Wait.idle(200);
        link.getInputStreamFeeder().write(frame, 4, frame.length - 4);
        assertTrue(Wait.until(() -> got.stream().anyMatch(m -> m.what == 16)));
        BaseMessage msg = (BaseMessage) got.stream().filter(m -> m.what == 16).findFirst().get().obj;
        assertTrue(msg.toString().contains("hello"));
        // popHasReadBytes reports the whole frame's length as read.
        assertEquals(frame.length, port.popHasReadBytes());
        // Closing the feeder ends the port's input stream.
        link.getInputStreamFeeder().close(); // the peer goes away

        assertTrue(Wait.until(() -> got.stream().filter(m -> m.what == 1).count() == 3));
        // Three status messages arrive, in the order 2, 4, 1.
        assertEquals("[2, 4, 1]", got.stream().filter(m -> m.what == 1).map(m -> m.getData().getInt("status")).collect(Collectors.toList()).toString());
        // The what 4 message carries the connected device's name and address.
        Message info = got.stream().filter(m -> m.what == 4).findFirst().get();
        assertEquals("Peer", info.getData().getString("device.name"));
        assertEquals("AA:BB:CC:DD:EE:FF", info.getData().getString("device.address"));
        // After the peer drops, the port keeps no connected thread.
        assertNull(port.getConnectedThread());
    }
}
