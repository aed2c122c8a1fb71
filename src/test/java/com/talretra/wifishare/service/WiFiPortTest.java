package com.talretra.wifishare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talretra.wifishare.Wait;
import com.talretra.wifishare.message.common.ChatConstant;
import com.talretra.wifishare.message.common.CommandHelper;
import com.talretra.wifishare.message.model.BaseMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** WiFiPort's frame reader over a socket: frames split across reads, foreign bytes and a broken frame. */
@RunWith(RobolectricTestRunner.class)
public class WiFiPortTest {

    @Test
    public void readerJoinsSplitFramesAndSkipsForeignBytes() throws Exception {
        List<Message> got = new ArrayList<>();
        WiFiPort host = new WiFiPort(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
        try (Socket s = new Socket("127.0.0.1", host.startAccept())) {
            byte[] calling = CommandHelper.packCallingMsg("127.0.0.1", s.getLocalPort(), "123e4567-e89b-12d3-a456-426614174000",
                    ChatConstant.VISE_COMMAND_TYPE_START_MSG);
            byte[] finish = CommandHelper.pkgFileFinish(), broken = finish.clone();
            broken[5]++;
            OutputStream out = s.getOutputStream();
            // a foreign byte, then the message channel's CALLING frame in two reads
            write(out, new byte[]{0x55});
            write(out, calling, 0, 7);
            write(out, calling, 7, calling.length);
            assertTrue(Wait.until(() -> host.getState() == WiFiPort.STATE_CONNECTED));
            // a frame with a wrong CRC, a foreign byte, then FINISH in two reads
            write(out, broken);
            write(out, new byte[]{0x55});
            write(out, finish, 0, 2);
            write(out, finish, 2, finish.length);
            assertTrue(Wait.until(() -> got.stream().anyMatch(m -> m.what == WiFiPort.MESSAGE_RECEIVED)));
            Wait.idle(200);
            List<Object> messages = new ArrayList<>();
            for (Message m : got) if (m.what == WiFiPort.MESSAGE_RECEIVED) messages.add(((BaseMessage) m.obj).getMsgType());
            assertEquals("[" + ChatConstant.VISE_COMMAND_TRANSLATE_FINISH + "]", messages.toString());
        } finally {
            host.closeAccept();
        }
    }

    private static void write(OutputStream out, byte[] b) throws Exception {
        write(out, b, 0, b.length);
    }

    /** Writes one piece and lets the reader take it as a read of its own. */
    private static void write(OutputStream out, byte[] b, int from, int to) throws Exception {
        out.write(b, from, to - from);
        out.flush();
        Thread.sleep(100);
    }
}
