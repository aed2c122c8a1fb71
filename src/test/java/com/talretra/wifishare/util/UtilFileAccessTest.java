/*
 * Runs UtilFileAccess against one content-provider table inside a Robolectric application. It
 * inserts three outgoing rows and two incoming rows, then pages through them, moves them through
 * transfer states and deletes them. Each assertion depends on the rows the earlier steps left
 * behind. So the steps only pass in this order and on an empty table.
 */
package com.talretra.wifishare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talretra.wifishare.common.FileAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilFileAccessTest {

    private FileAccess send(String path, long size) { // as FragmentFileListLocal.addNewFileAccess
        FileAccess f = new FileAccess();
        f.setDate(System.currentTimeMillis());
        f.setFileSize(size);
        f.setPath(path);
        f.setStatus(0);
        f.setType(0);
        f.setUri(ImageDownloader.Scheme.FILE.wrap(path));
        return f;
    }

    private FileAccess receive(String path) { // as ServiceWiFi case 8
        FileAccess f = new FileAccess();
        f.setDate(System.currentTimeMillis());
        f.setPath(path);
        f.setStatus(2);
        f.setType(1);
        f.setUri(ImageDownloader.Scheme.FILE.wrap(path));
        return f;
    }

    @Test
    public void queuesListsUpdatesAndCleans() {
        // the provider comes from its AndroidManifest.xml declaration
        Context context = RuntimeEnvironment.getApplication();
        UtilFileAccess util = new UtilFileAccess(context);

        Uri first = util.addNewFile(send("/sdcard/a.txt", 10));
        util.addNewFile(send("/sdcard/b.txt", 20));
        util.addNewFile(send("/sdcard/c.txt", 30));
        util.addNewFile(receive("/sdcard/r1.jpg"));
        util.addNewFile(receive("/sdcard/r2.jpg"));
        // Ids are given from 1 in insert order: a.txt is 1, b.txt 2, c.txt 3, and the received
        // files are 4 and 5. The id-based updates below rely on this numbering.
        assertEquals("content://com.talretra.wifishare.common.provider.FileAccess/FileAccess/1", first.toString());

        // Pages are 1-based and sorted newest id first. Page 1 of size 2 holds ids 3 and 2, page 2
        // holds only id 1, and page 3 gives null rather than an empty list.
        List<FileAccess> page1 = util.getAllFileSend(1, 2);
        assertEquals(2, page1.size());
        assertEquals(Integer.valueOf(3), page1.get(0).getId());
        assertEquals("/sdcard/b.txt", page1.get(1).getPath());
        List<FileAccess> page2 = util.getAllFileSend(2, 2);
        assertEquals(1, page2.size());
        assertEquals(Long.valueOf(10), page2.get(0).getFileSize());
        assertNull(util.getAllFileSend(3, 2));
        List<FileAccess> received = util.getAllFileReceive(1, 10);
        assertEquals(2, received.size());
        assertEquals(Long.valueOf(0), received.get(0).getFileSize()); // column DEFAULT 0
        assertEquals(3, util.getWaitUploadCount());

        util.updateTransferStart(1, FileAccess.TRANSFER_TYPE_WIFI, FileAccess.STATUS_UPLOADING);
        util.updateTransferStatus(2, FileAccess.STATUS_FAIL);
        // Marking one row uploading and another failed leaves both in the wait count. Only the
        // finished upload below drops the count, from 3 to 2.
        assertEquals(3, util.getWaitUploadCount());
        util.updateTransferFinish(1, FileAccess.STATUS_UPLOADED);
        assertEquals(2, util.getWaitUploadCount());
        FileAccess done = util.getFileAccess(ImageDownloader.Scheme.FILE.wrap("/sdcard/a.txt"));
        assertEquals(Integer.valueOf(FileAccess.STATUS_UPLOADED), done.getStatus());
        assertEquals(Integer.valueOf(FileAccess.TRANSFER_TYPE_WIFI), done.getFileTransferType());
        // The transfer size was never written, so it reads back as the column default 0.
        assertEquals(Long.valueOf(0), done.getFileTransferSize());
        assertNotNull(done.getFileTransferFinishDate());
        assertNull(done.getSort());

        // Each clean returns the number of rows it deleted. Emptying the send list also brings the
        // wait count to 0.
        assertEquals(3, util.cleanAllFileSend());
        assertEquals(2, util.cleanAllFileReceive());
        assertNull(util.getAllFileSend(1, 10));
        assertEquals(0, util.getWaitUploadCount());
    }
}
