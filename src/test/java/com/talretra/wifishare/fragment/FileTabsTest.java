/*
 * Exercises ActivityMain's Send and Receive tabs and the file detail dialog against a real
 * directory tree under Robolectric. Setup builds a storage root of folders, 8x8 images, blank
 * files, an HTML page and an APK, and fakes video metadata for clip.mp4. It then launches the
 * activity and records the send-record broadcasts in bus. Tests act through taps: tap waits past
 * the fast-click guard and lets posted work run, and menu picks an item from a fragment's more
 * menu. names and row read what the adapter binds now. Records are seeded through UtilFileAccess,
 * and transfer progress is faked by sending the app's own broadcasts.
 */
package com.talretra.wifishare.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.UtilDateTime;
import com.dalvoro.view.pullrefresh.PullRefreshListView;
import com.talretra.wifishare.R;
import com.talretra.wifishare.Wait;
import com.talretra.wifishare.activity.ActivityAccess;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.activity.SplashAdTest;
import com.talretra.wifishare.activity.DialogFileDetail;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.photoview.PhotoView;
import com.talretra.wifishare.util.UtilFileAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Send tab (browse, queue, transfer list), Receive tab and the file detail dialog, from ActivityMain. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileTabsTest {
    /**
     * Label of the row that opens the new-folder dialog; folder listings show it second, after the
     * parent-folder row.
     */
    private static final String NEW_FOLDER = "在这创建新文件夹";
    /**
     * The directory the app is told is external storage; every fixture file is created under it.
     */
    private File root;
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    /**
     * Direct access to the app's transfer records, used both to seed records and to check what the
     * UI wrote.
     */
    private UtilFileAccess records;
    /**
     * Action names of the send-record broadcasts seen so far, in order; transferList checks that
     * it holds exactly one update before the clear.
     */
    private final List<String> bus = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // lastClickTime is static, so a value left by an earlier test could make the first tap
        // count as too fast and be dropped.
        ReflectionHelpers.setStaticField(UtilDateTime.class, "lastClickTime", 0L); // the clock restarts per test
        // Robolectric's app files dir has no "/files" tail, so the whole-disk search walks
        // <external-files>/Android/data/<pkg>: the storage root is put there.
        root = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        // The directory may not exist yet, and the fixtures below are written into it.
        root.mkdirs();
        // Makes Environment's external storage point at root, so the app's default folder is this
        // fixture tree.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        new File(root, "Music").mkdir();
        new File(root, "alpha").mkdir();
        image(new File(root, "b.png"), Bitmap.CompressFormat.PNG);
        image(new File(root, "Photo.jpg"), Bitmap.CompressFormat.JPEG);
        image(new File(root, "alpha/inner.png"), Bitmap.CompressFormat.PNG);
        // Zero-filled 16-byte files: only the name matters here, that is the extension that picks
        // the detail view and, for .hidden, the leading dot; the listing still shows that file.
        for (String name : new String[]{"clip.mp4", "song.mp3", "notes.txt", "data.bin", ".hidden"}) {
            Files.write(new File(root, name).toPath(), new byte[16]);
        }
        Files.write(new File(root, "page.html").toPath(), "<html><body>hi</body></html>".getBytes());
        // Read from the build's target directory, so the resource package must already have been
        // built; the APK detail then shows this app's own name, package and version.
        Files.copy(Paths.get("target/resources.ap_"), new File(root, "app.apk").toPath()); // the app's own resource APK
        String clip = new File(root, "clip.mp4").getPath();
        // The metadata and a frame at 500000 microseconds (0.5 s) give clip.mp4 an 8x8 thumbnail,
        // which thumbnail() recognises by that width.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(clip, 500000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        // The controller is kept so that browse can destroy the activity later.
        main = (controller = Robolectric.buildActivity(ActivityMain.class).setup()).get();
        records = new UtilFileAccess(main);
        // One receiver serves both actions and only appends each action name to bus.
        DalvoRoBroadcastManager.Receiver<Object> receiver = (context, intent, extra) -> bus.add(intent.getAction());
        DalvoRoBroadcastManager.getInstance(main).registerReceiver(receiver, "com.talretra.wifishare.common.ACTION_UPDATE_SEND_RECORD");
        DalvoRoBroadcastManager.getInstance(main).registerReceiver(receiver, "com.talretra.wifishare.common.ACTION_CLEAN_SEND_RECORD");
    }

    @Test
    public void browse() throws Exception {
        ListView list = openLocal();
        // Expected order: the parent row (named after root's parent), the new-folder row, folders,
        // then files. Each group is sorted ignoring case, so "alpha" comes before "Music" and
        // "page.html" before "Photo.jpg". ".hidden" is listed too.
        assertEquals(Arrays.asList(root.getParentFile().getName(), NEW_FOLDER, "alpha", "Music", ".hidden", "app.apk", "b.png",
                "clip.mp4", "data.bin", "notes.txt", "page.html", "Photo.jpg", "song.mp3"), names(list));
        View png = row(list, "b.png"), clip = row(list, "clip.mp4");
        // Thumbnails load asynchronously; each call re-binds the row, so polling sees the newest
        // drawable.
        assertTrue(Wait.until(() -> thumbnail(png) && thumbnail(clip)));

        // a folder made after a file's detail dialog lands in the folder shown; an empty name only warns
        tapRow(list, "notes.txt");
        tap(dialog().findViewById(R.id.iv_close));
        tapRow(list, NEW_FOLDER);
        Dialog create = dialog();
        tap(create.findViewById(R.id.tv_right));
        // An empty name gives only a warning toast, and the dialog stays open.
        assertEquals("请输入有效的文件夹名称", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isShowing());
        ((EditText) create.findViewById(R.id.et_input)).setText("Docs");
        tap(create.findViewById(R.id.tv_right));
        assertFalse(create.isShowing());
        assertTrue(new File(root, "Docs").isDirectory());
        // After it is created, the new folder is shown. It is empty, so only its parent row (named
        // after root) and the new-folder row remain.
        assertEquals(Arrays.asList(root.getName(), NEW_FOLDER), names(list));
        // Tapping the parent row goes back up to root.
        tap(row(list, root.getName()).findViewById(R.id.layout));
        tapRow(list, "alpha");
        assertEquals(Arrays.asList(root.getName(), NEW_FOLDER, "inner.png"), names(list));
        menu(fragment(FragmentSend.class), R.id.rl_menu0); // back to the default folder
        // 14 is 2 head rows plus 12 entries: folders alpha, Music and Docs, and the nine files.
        assertEquals(14, list.getAdapter().getCount()); // Docs too

        Fragment local = fragment(FragmentFileListLocal.class);
        ((EditText) local.getView().findViewById(R.id.et_search)).setText("png");
        // Typing filters the folder being shown by name. At the top level only b.png contains
        // "png", and the head rows drop out.
        assertTrue(Wait.until(() -> names(list).equals(Arrays.asList("b.png"))));
        tap(local.getView().findViewById(R.id.rl_search));
        // The search button searches the whole disk, which also finds alpha/inner.png; the count
        // appears in a toast and in tv_search_count.
        assertTrue(Wait.until(() -> "搜到2个结果".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(new HashSet<>(Arrays.asList("b.png", "inner.png")), new HashSet<>(names(list)));
        assertEquals("已找到2个结果", text(local.getView(), R.id.tv_search_count));
        assertEquals("全盘搜索", text(local.getView(), R.id.tv_search));
        ((EditText) local.getView().findViewById(R.id.et_search)).setText("inner"); // a filter over the results
        assertTrue(Wait.until(() -> names(list).equals(Arrays.asList("inner.png"))));

        controller.destroy(); // the app closes: its Send tab lists stop listening
        // Reads the broadcast manager's private receivers map to check that neither list fragment
        // is still registered once the activity is destroyed.
        Map<?, ?> listening = ReflectionHelpers.getField(DalvoRoBroadcastManager.getInstance(main), "receivers");
        assertFalse(listening.keySet().stream().anyMatch(r -> r instanceof FragmentFileListLocal || r instanceof FragmentFileListSend));
    }

    @Test
    public void queue() throws Exception {
        ListView list = openLocal();
        Fragment send = fragment(FragmentSend.class);
        menu(send, R.id.rl_menu1); // select mode: files only
        Dialog bar = dialog();
        // Select mode lists only the nine files, without head rows or folders.
        assertEquals(Arrays.asList(".hidden", "app.apk", "b.png", "clip.mp4", "data.bin", "notes.txt", "page.html", "Photo.jpg", "song.mp3"), names(list));
        tap(bar.findViewById(R.id.tv_all));
        assertEquals("不选", text(bar, R.id.tv_all));
        assertEquals("已选择9个文件", text(bar, R.id.tv_selected));
        tap(bar.findViewById(R.id.tv_cancel));
        assertFalse(bar.isShowing());
        // Cancel leaves select mode, and the list returns to 13 rows (2 head rows plus 11 entries)
        // with nothing queued.
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 13)); // back to browsing
        // getAllFile returns null, not an empty list, when no records exist.
        assertNull(records.getAllFile());

        tapRow(list, "b.png");
        // The queue action in the detail dialog adds just this file; iv_status on its row then
        // marks it as queued.
        tap(dialog().findViewById(R.id.ll_translate));
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(list, "b.png").findViewById(R.id.iv_status).getVisibility());
        tapRow(list, "b.png");
        tap(dialog().findViewById(R.id.ll_translate));
        assertEquals("该文件已存在传送列表", ShadowToast.getTextOfLatestToast());

        menu(send, R.id.rl_menu1);
        bar = dialog();
        // A queued file shows no selector and cannot be picked, so select-all counts 8 of the 9
        // files.
        assertEquals(View.GONE, row(list, "b.png").findViewById(R.id.iv_selector).getVisibility()); // already queued
        tap(bar.findViewById(R.id.tv_all)); // every file but the queued one, then none
        assertEquals("不选", text(bar, R.id.tv_all));
        assertEquals("已选择8个文件", text(bar, R.id.tv_selected));
        tap(bar.findViewById(R.id.tv_all));
        assertEquals("全选", text(bar, R.id.tv_all));
        tapRow(list, "notes.txt");
        tapRow(list, "Photo.jpg");
        // After the second toggle clears the selection, two taps pick two files one by one.
        assertEquals("已选择2个文件", text(bar, R.id.tv_selected));
        tap(bar.findViewById(R.id.ll_translate));
        assertTrue(Wait.until(() -> "已添加到传送列表".equals(ShadowToast.getTextOfLatestToast())));
        // Page 1, up to 10 records, most recent first: the two just added (Photo.jpg, then
        // notes.txt) come ahead of b.png.
        List<FileAccess> queued = records.getAllFileSend(1, 10);
        assertEquals(3, queued.size());
        String[] expected = {"Photo.jpg", "notes.txt", "b.png"};
        for (int i = 0; i < 3; i++) {
            File file = new File(root, expected[i]);
            assertEquals(file.getPath(), queued.get(i).getPath());
            assertEquals("file://" + file.getPath(), queued.get(i).getUri());
            // Send records have type 0 and start with status 0, waiting.
            assertEquals(Integer.valueOf(0), queued.get(i).getStatus());
            assertEquals(Integer.valueOf(0), queued.get(i).getType());
            assertEquals(View.VISIBLE, row(list, expected[i]).findViewById(R.id.iv_status).getVisibility());
        }
    }

    @Test
    public void transferList() throws Exception {
        // Three send records written in this order, so the newest-first list shows clip.mp4,
        // b.png, notes.txt.
        int notes = record(new File(root, "notes.txt"), 0, 0).getId(), png = record(new File(root, "b.png"), 0, 0).getId();
        record(new File(root, "clip.mp4"), 0, 0);
        openLocal();
        // iv_setting_send switches the Send tab from browsing to its transfer list, with its own
        // title.
        tap(fragment(FragmentSend.class).getView().findViewById(R.id.iv_setting_send));
        assertEquals("传送文件", text(fragment(FragmentSend.class).getView(), R.id.tv_sended_title));
        Fragment sendList = fragment(FragmentFileListSend.class);
        ListView list = list(sendList);
        assertTrue(Wait.until(() -> names(list).equals(Arrays.asList("clip.mp4", "b.png", "notes.txt"))));
        assertTrue(shows(row(list, "b.png"), R.drawable.ic_cloud_queue_gray));
        View queued = row(list, "b.png"); // laid out 320 px wide, the name fills the room between icon and status
        // Adapter rows are bound without a parent, so this one is measured and laid out by hand at
        // 320 px wide before its child bounds are compared.
        queued.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        queued.layout(0, 0, 320, queued.getMeasuredHeight());
        View name = queued.findViewById(R.id.name);
        assertTrue(name.getWidth() > 0 && name.getLeft() >= queued.findViewById(R.id.icon).getRight()
                && name.getRight() <= queued.findViewById(R.id.iv_status).getLeft());

        // FileAccessService's progress: 0 waiting -> 1 sending -> 3 done / 5 failed
        transfer("ACTION_TRANSLATE_START", notes, -1);
        // The start broadcast shows a spinner on the row whose id it carries.
        assertEquals(View.VISIBLE, row(list, "notes.txt").findViewById(R.id.rl_loading).getVisibility());
        transfer("ACTION_TRANSLATE_END", notes, 3);
        assertTrue(shows(row(list, "notes.txt"), R.drawable.ic_cloud_done_yellow));
        records.updateTransferStatus(png, 5);
        transfer("ACTION_TRANSLATE_END", png, 5);
        assertTrue(shows(row(list, "b.png"), R.drawable.ic_cloud_off_gray));

        menu(fragment(FragmentSend.class), R.id.rl_menu0); // edit: re-send the failed one
        Dialog bar = dialog();
        tapRow(list, "b.png");
        assertEquals("已选择1个文件", text(bar, R.id.tv_selected));
        tap(bar.findViewById(R.id.ll_translate));
        // Re-sending resets the failed record to status 0; in the newest-first list it is second,
        // at index 1.
        assertEquals(Integer.valueOf(0), records.getAllFileSend(1, 10).get(1).getStatus());
        assertTrue(shows(row(list, "b.png"), R.drawable.ic_cloud_queue_gray));
        // Re-sending sent exactly one update-record broadcast and no clean broadcast.
        assertEquals(Arrays.asList("com.talretra.wifishare.common.ACTION_UPDATE_SEND_RECORD"), bus);

        menu(fragment(FragmentSend.class), R.id.rl_menu0); // edit: delete all but clip.mp4 (records only)
        bar = dialog();
        tap(bar.findViewById(R.id.tv_all));
        assertEquals("不选", text(bar, R.id.tv_all));
        // Select-all in edit mode counts all three records; deselecting one row turns the toggle
        // back to its select-all label.
        assertEquals("已选择3个文件", text(bar, R.id.tv_selected));
        tapRow(list, "clip.mp4");
        assertEquals("全选", text(bar, R.id.tv_all));
        tap(bar.findViewById(R.id.tv_delete));
        assertTrue(Wait.until(() -> names(list).equals(Arrays.asList("clip.mp4"))));
        assertEquals(1, records.getAllFileSend(1, 10).size());
        // Deleting a send record leaves its file on disk.
        assertTrue(new File(root, "b.png").exists());

        menu(fragment(FragmentSend.class), R.id.rl_menu1); // clear all
        // The records are gone as soon as the menu tap returns; the list empties later, and a
        // clean broadcast has been sent.
        assertNull(records.getAllFile());
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 0));
        assertTrue(bus.contains("com.talretra.wifishare.common.ACTION_CLEAN_SEND_RECORD"));
    }

    @Test
    public void receiveTab() throws Exception {
        File dir = new File(root, "com.talretra.wirelessShare");
        dir.mkdir();
        File r1 = new File(dir, "r1.png"), r2 = new File(dir, "r2.txt"), r3 = new File(dir, "r3.mp4"), r4 = new File(dir, "r4.jpg");
        image(r1, Bitmap.CompressFormat.PNG);
        image(r4, Bitmap.CompressFormat.JPEG);
        Files.write(r2.toPath(), new byte[4]);
        Files.write(r3.toPath(), new byte[4]);
        // Received records (type 1) with status 4, 5 and 0 show as done with a thumbnail, failed,
        // and waiting.
        record(r1, 1, 4);
        record(r2, 1, 5);
        record(r3, 1, 0);
        tap(main.findViewById(R.id.rl_2));
        Fragment receive = fragment(FragmentReceive.class);
        ListView list = list(receive);
        // Newest first, so r3 was written last and is listed first.
        assertTrue(Wait.until(() -> names(list).equals(Arrays.asList("r3.mp4", "r2.txt", "r1.png"))));
        assertTrue(shows(row(list, "r3.mp4"), R.drawable.ic_cloud_queue_gray));
        assertTrue(shows(row(list, "r2.txt"), R.drawable.ic_cloud_off_gray));
        View done = row(list, "r1.png");
        assertTrue(Wait.until(() -> thumbnail(done)));

        // a file arriving: on top with a spinner, then done with its thumbnail
        FileAccess arriving = record(r4, 1, 2);
        // A NEW broadcast carrying an in-progress record (status 2) puts the row at the top with a
        // spinner; the END broadcast hides the spinner and loads the thumbnail.
        DalvoRoBroadcastManager.getInstance(main).sendBroadcast("com.talretra.wifishare.common.ACTION_FILE_RECEIVE_NEW", arriving);
        Wait.idle(300);
        assertEquals(Arrays.asList("r4.jpg", "r3.mp4", "r2.txt", "r1.png"), names(list));
        assertEquals(View.VISIBLE, row(list, "r4.jpg").findViewById(R.id.rl_loading).getVisibility());
        DalvoRoBroadcastManager.getInstance(main).sendBroadcast("com.talretra.wifishare.common.ACTION_FILE_RECEIVE_END", arriving);
        Wait.idle(300);
        View arrived = row(list, "r4.jpg");
        assertEquals(View.GONE, arrived.findViewById(R.id.rl_loading).getVisibility());
        assertTrue(Wait.until(() -> thumbnail(arrived)));

        menu(receive, R.id.rl_menu0); // edit: select all toggles, cancel keeps everything
        Dialog bar = dialog();
        tap(bar.findViewById(R.id.tv_all));
        assertEquals("不选", text(bar, R.id.tv_all));
        assertEquals("已选择4个文件", text(bar, R.id.tv_selected));
        tap(bar.findViewById(R.id.tv_all));
        assertEquals("全选", text(bar, R.id.tv_all));
        tap(bar.findViewById(R.id.tv_cancel));
        assertEquals(Arrays.asList("r4.jpg", "r3.mp4", "r2.txt", "r1.png"), names(list));
        assertEquals(View.GONE, row(list, "r4.jpg").findViewById(R.id.iv_selector).getVisibility());
        // Cancel deleted nothing: all four files are still in the folder.
        assertEquals(4, dir.list().length);

        menu(receive, R.id.rl_menu0); // edit: delete selected (file and record)
        bar = dialog();
        tapRow(list, "r2.txt");
        assertEquals("已选择1个文件", text(bar, R.id.tv_selected));
        tap(bar.findViewById(R.id.tv_delete));
        assertTrue(Wait.until(() -> names(list).equals(Arrays.asList("r4.jpg", "r3.mp4", "r1.png"))));
        // An edit-mode delete on this tab removes both the file and its record.
        assertFalse(r2.exists());
        assertEquals(3, records.getAllFileReceive(1, 10).size());
        tapRow(list, "r1.png"); // out of edit mode: a tap opens the detail
        assertTrue(dialog() instanceof DialogFileDetail);
        tap(dialog().findViewById(R.id.iv_close));
        menu(receive, R.id.rl_menu0); // a new edit starts with nothing selected
        bar = dialog();
        tapRow(list, "r1.png");
        assertEquals("已选择1个文件", text(bar, R.id.tv_selected));
        tap(bar.findViewById(R.id.tv_cancel));

        menu(receive, R.id.rl_menu1); // clear records, files stay
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 0));
        // getAllFileReceive returns null once no received records remain.
        assertNull(records.getAllFileReceive(1, 10));
        // Clearing the records leaves the files on disk.
        assertTrue(r1.exists());

        arriving = record(r4, 1, 2); // a new arrival reloads the emptied list
        DalvoRoBroadcastManager.getInstance(main).sendBroadcast("com.talretra.wifishare.common.ACTION_FILE_RECEIVE_NEW", arriving);
        assertTrue(Wait.until(() -> names(list).equals(Arrays.asList("r4.jpg"))));
        menu(receive, R.id.rl_menu2); // delete all: records and files
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 0));
        // Delete-all removes the file of each listed record as well.
        assertFalse(r4.exists());
        assertNull(records.getAllFileReceive(1, 10));
    }

    @Test
    public void receiveListPagesBy500() throws Exception {
        // 501 received records. Their files need not exist, since only the names are shown. The
        // first page holds 500 of them, newest first.
        for (int i = 0; i < 501; i++) record(new File(root, "r" + i + ".txt"), 1, 4);
        tap(main.findViewById(R.id.rl_2));
        ListView list = list(fragment(FragmentReceive.class));
        assertTrue(Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 500));
        assertEquals("r500.txt", names(list).get(0));
        list.getAdapter().getView(499, null, list); // binding the last rows asks for the next page
        // The second page adds only the oldest record, r0.txt, at the end.
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 501));
        assertEquals("r0.txt", names(list).get(500));
    }

    @Test
    public void adRowsNeitherHideNorJoinFiles() throws Exception {
        SplashAdTest.serve("gdtStatus", "1", "gdtweight", "100", "ttStatus", "0", "admobStatus", "0");
        SplashAdTest.startSplash(); // the app reads the ad status at its start
        try {
            // Three received records with ads on give 4 rows. The ad row is the one with no name
            // view, and the test expects it third.
            for (int i = 0; i < 3; i++) record(new File(root, "r" + i + ".txt"), 1, 4);
            tap(main.findViewById(R.id.rl_2));
            ListView list = list(fragment(FragmentReceive.class));
            assertTrue(Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
                rows.add(name == null ? "ad" : name.getText().toString());
            }
            assertEquals(Arrays.asList("r2.txt", "r1.txt", "ad", "r0.txt"), rows);

            for (int i = 0; i < 4; i++) Files.write(new File(root, "more" + i + ".txt").toPath(), new byte[1]);
            tap(main.findViewById(R.id.rl_1));
            ListView local = list(fragment(FragmentFileListLocal.class));
            // The 15 entries are the two folders and 13 files (9 fixtures plus 4 new ones); the
            // three receive records have no files on disk.
            assertTrue(Wait.until(() -> local.getAdapter() != null && local.getAdapter().getCount() == 18)); // 2 head rows, 15 entries, an ad
            menu(fragment(FragmentSend.class), R.id.rl_menu1); // select mode: select-all takes the 13 files, no ad
            tap(dialog().findViewById(R.id.tv_all));
            // Select-all counts the 13 files and skips the ad row.
            assertEquals("已选择13个文件", text(dialog(), R.id.tv_selected));
        } finally {
            // Constants holds the ad status for the whole process, so ads are switched off and the
            // server stopped even when an assertion fails.
            SplashAdTest.adsOffAndStop();
        }
    }

    @Test
    public void detailPreviews() throws Exception {
        // Registers each file's URI with ShadowMediaPlayer as a source 1000 ms long with no
        // preparation delay, so the detail dialog's player can start.
        for (String name : new String[]{"clip.mp4", "song.mp3"}) {
            Uri uri = Uri.parse("file://" + new File(root, name).getPath());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ListView list = openLocal();
        Dialog image = detail(list, "b.png");
        assertVisible(image, R.id.rl_image, R.id.ll_garry, R.id.ll_open, R.id.ll_translate);
        PhotoView photo = image.findViewById(R.id.iv_image);
        // The image loads asynchronously; the test waits for a decoded bitmap before reading the
        // zoom.
        assertTrue(Wait.until(() -> photo.getDrawable() instanceof BitmapDrawable));
        float before = scale(photo);
        long t = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
        // Pairs of {offset ms, action}: a down (0) at 0, an up (1) at 10, a down at 100 and an up
        // at 110. These are two taps 100 ms apart at the image centre, a double tap.
        for (long[] e : new long[][]{{0, 0}, {10, 1}, {100, 0}, {110, 1}}) { // double tap zooms to the 8x maximum
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], (int) e[1], x, y, 0));
        }
        assertEquals(8f * before, scale(photo), 0.01f);
        tap(image.findViewById(R.id.iv_close));
        assertFalse(image.isShowing());

        for (String name : new String[]{"clip.mp4", "song.mp3"}) {
            Dialog media = detail(list, name);
            assertVisible(media, R.id.rl_av, R.id.ll_open);
            // The tv_hint_pv hint is shown only for the audio file.
            assertEquals(name.endsWith("mp3") ? View.VISIBLE : View.GONE, media.findViewById(R.id.tv_hint_pv).getVisibility());
            // Reads the dialog's private player and its mediaPlayer to check that playback has
            // started once the dialog opens and that the player is released (END) on close.
            MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(media, "player"), "mediaPlayer");
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            tap(media.findViewById(R.id.iv_close));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        Dialog web = detail(list, "page.html");
        assertVisible(web, R.id.wv, R.id.ll_open);
        assertEquals("file://" + new File(root, "page.html").getPath(), shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
        tap(web.findViewById(R.id.iv_close));

        Dialog apk = detail(list, "app.apk");
        assertVisible(apk, R.id.rl_apk);
        assertEquals("名称: WiFi Share", text(apk, R.id.tv_apk_name));
        assertEquals("包名: com.talretra.wifishare", text(apk, R.id.tv_apk_name_pkg));
        assertEquals("版本: 1.0 (当前: 1.0 打开)", text(apk, R.id.tv_apk_version)); // the same package is installed
        // The size shows one decimal and either separator, so the check holds whatever the
        // locale's number format.
        assertTrue(text(apk, R.id.tv_apk_size).matches("大小: \\d+[.,]\\d KiB"));
        tap(apk.findViewById(R.id.tv_apk_version)); // 打开 starts the installed app
        assertFalse(apk.isShowing());
        // The open text launches the installed package's launcher activity, ActivityAccess.
        assertEquals(new ComponentName(main, ActivityAccess.class), shadowOf(main).getNextStartedActivity().getComponent());

        Dialog unknown = detail(list, "data.bin");
        assertVisible(unknown, R.id.rl_unknown);
        // A file of unknown type gets no open action.
        assertEquals(View.GONE, unknown.findViewById(R.id.ll_open).getVisibility());
    }

    @Test
    public void detailActions() throws Exception {
        // A fake viewer app that accepts SEND and VIEW for any type, so share and open have an
        // activity to resolve.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        File received = new File(root, "com.talretra.wirelessShare/r1.png");
        received.getParentFile().mkdir();
        image(received, Bitmap.CompressFormat.PNG);
        // A received record with status 4, done.
        record(received, 1, 4);

        tap(main.findViewById(R.id.rl_2)); // DialogFileDetail itself, from the Receive tab
        ListView receiveList = list(fragment(FragmentReceive.class));
        assertTrue(Wait.until(() -> receiveList.getAdapter().getCount() == 1));
        // The detail opened from the Receive tab has no queue-for-sending action.
        assertEquals(View.GONE, detail(receiveList, "r1.png").findViewById(R.id.ll_translate).getVisibility());
        tap(dialog().findViewById(R.id.iv_close));
        // The second save in this test gets the next MediaStore id, so the expected ids are 1 here
        // and then 2.
        actions(receiveList, received, 1);
        ListView localList = openLocal(); // and its copy in the Send tab's FileDetailDialog
        actions(localList, new File(root, "b.png"), 2);
    }

    /**
     * Runs share, open and save-to-gallery from one file's detail dialog and checks each resulting
     * intent or write. galleryId is the MediaStore row the save is expected to create.
     */
    private void actions(ListView list, File file, int galleryId) throws Exception {
        // The expected URI is the FileProvider's "external" root followed by the file's path
        // relative to root.
        Uri content = Uri.parse("content://com.talretra.wifishare.fileprovider/external/"
                + root.toPath().relativize(file.toPath()));
        Dialog dialog = detail(list, file.getName());
        tap(dialog.findViewById(R.id.ll_share));
        assertFalse(dialog.isShowing());
        // Share closes the dialog and starts a chooser for a result, wrapping a SEND intent that
        // carries the content URI as its stream.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("文件分享", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals(content, share.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(detail(list, file.getName()).findViewById(R.id.ll_open));
        // The open toast names the package of the resolved viewer.
        assertEquals("正在唤起com.example.viewer打开", ShadowToast.getTextOfLatestToast());
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(content, open.getData());
        assertEquals("image/png", open.getType());
        // The VIEW intent grants read access to the content URI so the viewer can read it.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ByteArrayOutputStream gallery = new ByteArrayOutputStream(); // the device's MediaStore
        // Gives the expected gallery row an in-memory stream so the bytes the save writes can be
        // counted.
        shadowOf(main.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + galleryId), gallery);
        dialog = detail(list, file.getName());
        tap(dialog.findViewById(R.id.ll_garry));
        assertEquals("保存到相册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.size() > 0);
        // After saving, the last broadcast sent is a media scan request.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(main.getApplication()).getBroadcastIntents()
                .get(shadowOf(main.getApplication()).getBroadcastIntents().size() - 1).getAction());
        tap(dialog.findViewById(R.id.iv_close));
    }

    // ---- helpers ----

    private ListView openLocal() throws Exception {
        // Opens the Send tab; once b.png is listed, the first load has finished.
        tap(main.findViewById(R.id.rl_1));
        ListView list = list(fragment(FragmentFileListLocal.class));
        assertTrue(Wait.until(() -> list.getAdapter() != null && names(list).contains("b.png")));
        return list;
    }

    /** Waits out UtilDateTime.isClickFast, clicks, and lets the app's tasks finish. */
    private static void tap(View view) throws InterruptedException {
        // Advances the main looper clock one second so the fast-click guard accepts the click.
        // performClick must also report that a listener handled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        Wait.idle(300);
    }

    private void menu(Fragment owner, int item) throws InterruptedException {
        // Opens the more menu dialog, then taps the item inside that newest dialog.
        tap(owner.getView().findViewById(R.id.iv_more));
        tap(dialog().findViewById(item));
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first match among the main activity's support fragment manager's fragments,
        // and fails when none is there.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static ListView list(Fragment fragment) {
        PullRefreshListView view = fragment.getView().findViewById(R.id.plv_data);
        // The PullRefreshListView wraps the real ListView, which holds the adapter.
        return (ListView) view.pullListView.getAbsPullView();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Binds each row fresh with no convert view and reads its name text, so every row must
        // have a name view. Ad rows are handled by the callers instead.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        return names;
    }

    /** The row as the adapter binds it now. */
    private static View row(ListView list, String name) {
        // Uses the first row with that name.
        int i = names(list).indexOf(name);
        assertTrue(name + " not listed", i >= 0);
        return list.getAdapter().getView(i, null, list);
    }

    private static void tapRow(ListView list, String name) throws InterruptedException {
        tap(row(list, name).findViewById(R.id.layout));
    }

    private static Dialog detail(ListView list, String name) throws InterruptedException {
        tapRow(list, name);
        Dialog dialog = dialog();
        // Only a showing DialogFileDetail counts as the detail dialog.
        assertTrue(dialog instanceof DialogFileDetail && dialog.isShowing());
        return dialog;
    }

    private static Dialog dialog() {
        // The most recently shown dialog, as tracked by ShadowDialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Object parent, int id) {
        // Accepts either a dialog or a view as the container to search.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void assertVisible(Dialog dialog, int... ids) {
        for (int id : ids) assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
    }

    /** The row's icon holds a decoded 8x8 picture, not the type icon. */
    private static boolean thumbnail(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
        // Every fixture image and the fake video frame are 8x8, so a width of 8 tells a decoded
        // picture from the type icon.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 8;
    }

    private boolean shows(View row, int statusIcon) {
        ImageView status = row.findViewById(R.id.iv_status);
        // Compares constant states, so a drawable loaded again from the same resource still
        // matches.
        return status.getVisibility() == View.VISIBLE
                && status.getDrawable().getConstantState() == main.getDrawable(statusIcon).getConstantState();
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // values[0] is the matrix's x scale, which the double-tap zoom multiplies.
        return values[0];
    }

    private void transfer(String action, int id, int status) {
        // Packs the record id and the status into a bundle, then drains the main looper so the
        // list has handled the broadcast before the caller checks it.
        Bundle extras = new Bundle();
        extras.putInt("id", id);
        extras.putInt("status", status);
        DalvoRoBroadcastManager.getInstance(main).sendBroadcast("com.talretra.wifishare.common." + action, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A record as the app writes it (type 0 sent, 1 received). */
    private FileAccess record(File file, int type, int status) {
        FileAccess f = new FileAccess();
        f.setDate(System.currentTimeMillis());
        f.setPath(file.getPath());
        f.setStatus(status);
        f.setType(type);
        f.setUri("file://" + file.getPath());
        // addNewFile returns the new row's URI, and its last segment is the id the transfer
        // broadcasts refer to.
        f.setId(Integer.parseInt(records.addNewFile(f).getLastPathSegment()));
        return f;
    }

    private static void image(File file, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An opaque fill, so PNG and JPEG encode the same 8x8 picture.
        bitmap.eraseColor(0xffff8800);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value affects only the JPEG fixtures.
            bitmap.compress(format, 90, out);
        }
    }
}
