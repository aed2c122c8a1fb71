/*
 * Drives the Wi-Fi channel end to end: ServiceWiFi is bound through Device, ActivityMain is
 * launched, and a WiFiPort plays the other phone over loopback, its handler copying each message
 * it gets into peerMessages. Broadcasts on the app's local bus are logged into events as short
 * strings, so tests can assert connection states and the start and end of each file.
 * peerConnectsToShownCode decodes the bitmap the home page shows and connects the peer to the
 * address in it; the host test and the transfer test both go through it. Tests set the Wi-Fi state
 * with wifi(...) before startApp, and tearDown closes both peer sides and destroys the service.
 */
package com.talretra.wifishare.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvoro.util.DalvoRoBroadcastManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talretra.wifishare.Device;
import com.talretra.wifishare.R;
import com.talretra.wifishare.Wait;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.message.common.CommandHelper;
import com.talretra.wifishare.message.model.BaseMessage;
import com.talretra.wifishare.service.FileAccessService;
import com.talretra.wifishare.service.ServiceWiFi;
import com.talretra.wifishare.service.WiFiPort;
import com.talretra.wifishare.service.WiFiService;
import com.talretra.wifishare.util.UtilFileAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * The Wi-Fi transfer paired by QR code, end to end: the app under Robolectric (ActivityMain, its Home,
 * Send and Receive tabs, ServiceWiFi and FileAccessService) against a peer WiFiPort over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiTransferTest {
    /** The text FragmentQRCode puts in the host's code. */
    private static final String HOST_CODE = "intent://connectqrcode/?ip=%1$s&port=%2$s&date=%3$s#Intent;scheme=wifishare;package=com.talretra.wifishare;end";

    /**
     * The peer's own files live here, apart from external storage, where the received copies are
     * written.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ServiceController<ServiceWiFi> wifi;
    private WiFiService wifiService;
    private ActivityMain main;
    /**
     * One entry per logged broadcast, e.g. "wifi 4" for connect state 4, or "ACTION_TRANSLATE_END
     * 2 3" for record id 2 ending with status 3.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each message is copied with Message.obtain(m) because the looper recycles the original once
     * the callback returns.
     */
    private final List<Message> peerMessages = new ArrayList<>();
    /**
     * The peer's handler runs on the main looper, so its messages only land when that looper is
     * run, by Wait or by idleFor.
     */
    private final WiFiPort peer = new WiFiPort(new Handler(Looper.getMainLooper(), m -> peerMessages.add(Message.obtain(m))));

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every bindService to ServiceWiFi (UtilWiFi, FileAccessService) gets this one service's binder.
        wifi = Device.bind(app, ServiceWiFi.class);
        // Wraps the service's AIDL binder in-process so the test can ask it for values such as
        // getSocketAcceptPort.
        wifiService = WiFiService.Stub.asInterface(wifi.get().onBind(null));
        DalvoRoBroadcastManager bus = DalvoRoBroadcastManager.getInstance(app);
        // replaceAll(".*\\.", "") keeps the text after the last dot, so
        // "action.connect.state.wifi" becomes "wifi". The number is the connect.state extra,
        // falling back to id and then to -1. A status is appended only when the intent carries
        // one.
        DalvoRoBroadcastManager.Receiver<Object> log = (c, i, o) -> events.add(i.getAction().replaceAll(".*\\.", "") + " "
                + i.getIntExtra("connect.state", i.getIntExtra("id", -1)) + (i.hasExtra("status") ? " " + i.getIntExtra("status", -1) : ""));
        bus.registerReceiver(log, "action.connect.state.wifi");
        bus.registerReceiver(log, "com.talretra.wifishare.common.ACTION_TRANSLATE_START");
        bus.registerReceiver(log, "com.talretra.wifishare.common.ACTION_TRANSLATE_END");
    }

    @After
    public void tearDown() {
        // Both the peer's client side and its server side are closed before the service goes, so
        // no socket outlives the test.
        peer.closeConnect();
        peer.closeAccept();
        wifi.destroy();
    }

    @Test
    public void hostShowsItsCodeAndTheConnectedPeer() throws Exception { // jobs 1 and 3, host side
        // With Wi-Fi off at launch, the QR page shows the "unable" hint instead of a code.
        wifi(false);
        startApp();
        Wait.idle(300);
        FragmentQRCode code = home().fragmentQRCode;
        assertEquals(View.VISIBLE, code.tvCodeHintUnable.getVisibility());
        assertEquals(View.GONE, code.ivCode.getVisibility());
        // The channel menu's first row picks QR code, the channel already on screen; the code
        // fragment obtained above is used again afterwards.
        home().rootView.findViewById(R.id.iv_type).performClick(); // channel menu: QR code, already shown
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_menu0).performClick();

        // Once Wi-Fi is on, the page draws a code, which the peer then reads.
        wifi(true);
        String text = peerConnectsToShownCode();
        // The date value changes from run to run, so it is blanked before comparing. The port must
        // be the one the service accepts on.
        assertEquals(String.format(HOST_CODE, "127.0.0.1", wifiService.getSocketAcceptPort(), ""), text.replaceAll("date=\\d+", "date="));
        assertEquals("WiFi名称: LoopNet", code.tvName.getText().toString());
        assertTrue(code.tvAddress.getText().toString().startsWith("WiFi地址: "));
        // After the peer connects, the home page switches to FragmentQRConnect on later looper
        // turns, hence the polling.
        assertTrue(Wait.until(() -> home().fragmentQRConnect != null && home().fragmentQRConnect.isResumed()));
        FragmentQRConnect connect = home().fragmentQRConnect;
        assertTrue(Wait.until(() -> connect.tvStatus.getText().toString().equals("已连接到: 127.0.0.1")));
        assertEquals(View.VISIBLE, connect.mamBallView.getVisibility());
        assertTrue(events.contains("wifi 4"));
        // The peer's own handler also reports what 1 with status 4, so both ends see the link.
        assertTrue(peerMessages.stream().anyMatch(m -> m.what == 1 && m.getData().getInt("status") == 4));
    }

    @Test
    public void guestScansACodeAndConnects() throws Exception { // jobs 2 and 3, guest side
        wifi(true);
        // Here the roles swap: the peer listens and the app connects to the peer's accept port.
        int port = peer.startAccept();
        startApp();
        home().rootView.findViewById(R.id.iv_setting).performClick(); // QR menu: scan a code
        // The QR menu's second row opens the scanner.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_menu1).performClick();
        // The shadow camera can only be fed frames once the scanner has opened it.
        assertTrue(Wait.until(() -> home().fragmentQRScanner != null && home().fragmentQRScanner.camera != null));
        Camera camera = home().fragmentQRScanner.camera;

        // A code with no port query is turned away with a toast before any connect is tried.
        shadowOf(camera).invokePreviewCallback(frame(camera, "intent://connectqrcode/?ip=127.0.0.1&date=1"));
        assertTrue(Wait.until(() -> "IP或端口无效 请重新扫描连接码".equals(ShadowToast.getTextOfLatestToast())));
        // A port of "x" gets past the scan, and the connect page then reports that it cannot reach
        // 127.0.0.1.
        shadowOf(camera).invokePreviewCallback(frame(camera, String.format(HOST_CODE, "127.0.0.1", "x", 1))); // a port that is no number
        assertTrue(Wait.until(() -> home().fragmentQRConnect != null && home().fragmentQRConnect.tvStatus != null
                && "无法连接:127.0.0.1 请重新扫码".contentEquals(home().fragmentQRConnect.tvStatus.getText())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the scanner opens again
        // After the 500 ms idle, the scanner holds a fresh camera, so the frame must go to this
        // one and not the old one.
        Camera again = home().fragmentQRScanner.camera;
        shadowOf(again).invokePreviewCallback(frame(again, String.format(HOST_CODE, "127.0.0.1", port, 1)));
        assertTrue(Wait.until(() -> home().fragmentQRConnect != null && home().fragmentQRConnect.tvStatus != null
                && "已连接到: 127.0.0.1".contentEquals(home().fragmentQRConnect.tvStatus.getText())));
        assertEquals(View.VISIBLE, home().fragmentQRConnect.mamBallView.getVisibility());
        assertTrue(events.contains("wifi 4"));
        assertTrue(Wait.until(() -> peerMessages.stream().anyMatch(m -> m.what == 1 && m.getData().getInt("status") == 4)));
    }

    @Test
    public void sendsTheQueueThenReceivesThePeersBatch() throws Exception { // jobs 4, 5 and 6
        // Both directions land in this folder, because the peer runs the app's own WiFiPort code
        // in the same process and storage.
        File ext = Environment.getExternalStorageDirectory(), inbox = new File(ext, "com.talretra.wirelessShare");
        // 3 << 20 is 3,145,728 bytes (3 MiB); the empty file covers the zero-length case. On the
        // peer's side, 2 << 20 is 2 MiB.
        File[] mine = {file(ext, "big.bin", 3 << 20), file(ext, "empty.txt", 0)};
        File[] peers = {file(tmp.getRoot(), "peer-big.bin", 2 << 20), file(tmp.getRoot(), "peer-empty.txt", 0)};
        wifi(true);
        startApp();
        Intent started; // ActivityMain's startService, run as the system would
        // Pops recorded startService intents until it reaches the one for FileAccessService.
        do started = shadowOf(app).getNextStartedService(); while (!started.getComponent().getClassName().equals(FileAccessService.class.getName()));
        // Robolectric only records startService, so the service is built from that intent and
        // given start id 1.
        ServiceController<FileAccessService> queue = Robolectric.buildService(FileAccessService.class, started).create().startCommand(0, 1);

        main.findViewById(R.id.rl_1).performClick(); // Send tab: queue both files from the local list
        FragmentFileListLocal local = frag(FragmentFileListLocal.class);
        for (File f : mine) {
            // Each file's row may appear only after the list loads. It is tapped, and the dialog's
            // ll_translate entry queues it.
            assertTrue(Wait.until(() -> row(local.pullRefreshListView, f.getName()) != null));
            row(local.pullRefreshListView, f.getName()).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.ll_translate).performClick();
        }
        TextView speed = main.findViewById(R.id.tv_speed), unit = main.findViewById(R.id.tv_speed_unit), count = main.findViewById(R.id.tv_count);
        // tv_count shows how many files wait; both queued gives "2".
        assertTrue(Wait.until(() -> "2".contentEquals(count.getText())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a second later, so the click is not "too fast"
        frag(FragmentSend.class).ivTranslate.performClick(); // show the send list
        main.findViewById(R.id.rl_2).performClick(); // open the Receive tab
        // The peer connects only now, with the queue already filled, so sending starts on connect.
        peerConnectsToShownCode();

        // 4: the queue goes out (each row 0 -> 1 -> 3), then FINISH gives the peer its turn
        assertTrue(Wait.until(() -> peerMessages.stream().anyMatch(m -> m.what == 16 && ((BaseMessage) m.obj).getMsgType() == 0x10)));
        // Each copy must match its original byte for byte, including the empty file.
        for (File f : mine) assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(inbox, f.getName()).toPath()));
        // Files go out one at a time: record 2 starts and ends with status 3 before record 1
        // starts.
        assertEquals(Arrays.asList("ACTION_TRANSLATE_START 2", "ACTION_TRANSLATE_END 2 3", "ACTION_TRANSLATE_START 1", "ACTION_TRANSLATE_END 1 3"),
                events.stream().filter(e -> e.startsWith("ACTION_TRANSLATE")).collect(Collectors.toList()));
        // Status 3 must show both in the stored records and in the send list's adapter.
        assertEquals("[3, 3]", statuses(new UtilFileAccess(app).getAllFileSend(1, 20)));
        assertEquals("[3, 3]", statuses(frag(FragmentFileListSend.class).adapter.listData));
        // 6: the panel shows the last second's speed, the upload icon and no waiting uploads
        assertTrue(Wait.until(() -> count.getText().length() == 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 3 MiB went out within the last second, shown as "3.0Mb/s"; the empty file adds nothing.
        assertEquals("3.0Mb/s", speed.getText() + "" + unit.getText());
        assertEquals(R.drawable.ic_arrow_upload_yellow, icon());

        // 5: the peer's batch lands in the receive folder, on the Receive tab and in the records
        for (File f : peers) assertTrue(peer.sendFile(f.getPath(), null));
        // The peer's finish frame closes its batch.
        peer.sendData(CommandHelper.pkgFileFinish());
        FragmentReceive receive = frag(FragmentReceive.class);
        // Both received rows reach status 4 in the Receive tab's adapter.
        assertTrue(Wait.until(() -> "[4, 4]".equals(statuses(receive.adapter.listData))));
        for (File f : peers) assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(inbox, f.getName()).toPath()));
        assertEquals("[4, 4]", statuses(new UtilFileAccess(app).getAllFileReceive(1, 20)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 2 MiB in the last second reads "2.0Mb/s", and the count view now holds the download
        // label.
        assertEquals("2.0Mb/s下载", speed.getText() + "" + unit.getText() + count.getText());
        assertEquals(R.drawable.ic_arrow_download_yellow, icon());
        // This test built the queue service itself, so it destroys it too.
        queue.destroy();
    }

    private void wifi(boolean on) {
        Device.wifi(app, on);
    }

    private void startApp() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /** The peer reads the host's QR code off the screen and connects to the address in it; returns the code's text. */
    private String peerConnectsToShownCode() throws Exception {
        FragmentQRCode code = home().fragmentQRCode;
        assertTrue(Wait.until(() -> code.ivCode.getDrawable() != null));
        Bitmap b = ((BitmapDrawable) code.ivCode.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // A pixel of 0 (transparent black) is ORed with 0xFFFFFFFF and turns white. Every other
        // pixel is ORed with 0 and stays as it is, so the dark modules remain dark.
        for (int i = 0; i < px.length; i++) px[i] |= px[i] == 0 ? 0xFFFFFFFF : 0; // the transparent background reads as white
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        Uri uri = Uri.parse(text);
        peer.startConnect(uri.getQueryParameter("ip"), Integer.parseInt(uri.getQueryParameter("port")));
        // The peer must reach state 4, and the app must have broadcast "wifi 4".
        assertTrue(Wait.until(() -> peer.getState() == 4 && events.contains("wifi 4")));
        return text;
    }

    /** A camera preview frame (NV21) showing a QR code of text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The frame is sized to the camera's own preview, as the app's preview callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds width × height luma bytes followed by half that many interleaved chroma
        // bytes. For a 640×480 preview, that is 307,200 + 153,600 = 460,800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // Luma 0xFF is white, and chroma 128 is neutral, so the empty frame is plain white.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (m.get(x, y)) nv21[(y + 20) * size.width + x + 20] = 0;
        return nv21;
    }

    private FragmentHome home() {
        return frag(FragmentHome.class);
    }

    private <T> T frag(Class<T> c) {
        // getFragments lists only the activity's direct fragments, so child fragments are reached
        // through fields such as home().fragmentQRCode. Returns null when none matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    /** The list row showing the file name, as laid out on screen. */
    private static View row(View v, String name) {
        // A view counts as the row when its id is R.id.layout and its R.id.name child shows the
        // name exactly. Otherwise the search goes depth first through its children.
        TextView t = v.getId() == R.id.layout ? v.findViewById(R.id.name) : null;
        if (t != null && name.contentEquals(t.getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), name);
            if (r != null) return r;
        }
        return null;
    }

    private int icon() {
        // The floating info panel's iv_type icon; the shadow reports the resource id its drawable
        // was made from.
        return shadowOf(((ImageView) main.findViewById(R.id.floating_info).findViewById(R.id.iv_type)).getDrawable()).getCreatedFromResId();
    }

    private static String statuses(List<FileAccess> rows) {
        // Gives a list text such as "[3, 3]", so statuses can be compared in order with one
        // assert.
        return rows.stream().map(FileAccess::getStatus).collect(Collectors.toList()).toString();
    }

    private static File file(File dir, String name, int size) throws Exception {
        byte[] b = new byte[size];
        // Random is seeded with the size, so each size always gives the same content. Size 0 gives
        // an empty file.
        new Random(size).nextBytes(b);
        return Files.write(new File(dir, name).toPath(), b).toFile();
    }
}
