/*
 * Checks CommandHelper's framing: a file-info frame and a calling frame each pack and unpack to
 * the same values. A frame with its last byte changed or one payload bit flipped unpacks to null.
 * So does a finish frame padded, cut short or repeated.
 */
package com.talretra.wifishare.message.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talretra.wifishare.message.model.BaseMessage;
import com.talretra.wifishare.message.model.FileMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Frame rules of CommandHelper: pack/unpack round trips, CRC and length checks. */
public class CommandHelperTest {
    private static final String UUID = "123e4567-e89b-12d3-a456-426614174000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileFrameRoundTrip() throws Exception {
        File file = tmp.newFile("a.txt");
        // A file of 1000 zero bytes named "a.txt"; packFile takes its length and name.
        Files.write(file.toPath(), new byte[1000]);
        byte[] frame = CommandHelper.packFile(file, ChatConstant.VISE_COMMAND_TYPE_FILE_INFO);

        // 0x03, 0xE8 is 1000, the file's length. Next, 0, 5 is the length of the five name bytes
        // "a.txt". The 0, 11 length field plus 6 gives the 17-byte total.
        assertArrayEquals(new byte[]{0x0F, 0, 11, (byte) 0xF0, 0x08, 0, 0, 0x03, (byte) 0xE8, 0, 5, 'a', '.', 't', 'x', 't'},
                Arrays.copyOf(frame, 16));
        assertEquals(17, frame.length);
        FileMessage msg = (FileMessage) CommandHelper.unpackData(frame);
        assertEquals(ChatConstant.VISE_COMMAND_TYPE_FILE_INFO, msg.getMsgType());
        assertEquals(1000, msg.getFileLength());
        assertEquals("a.txt", msg.getFileName());
    }

    @Test
    public void callingFrameRoundTrip() throws Exception {
        // Uses a fixed 36-character UUID, so the frame length comes out the same on every run.
        byte[] frame = CommandHelper.packCallingMsg("192.168.1.5", 4409, UUID, ChatConstant.VISE_COMMAND_TYPE_START_FILE);

        assertEquals(61, frame.length);
        assertArrayEquals(new byte[]{0x0F, 0, 55, (byte) 0xF0, 0x01, 0, 11, 0, 36, 0, 0, 0x11, 0x39}, Arrays.copyOf(frame, 13));
        BaseMessage msg = CommandHelper.unpackData(frame);
        assertEquals("CallingMessage{type=1, length=55, content=null}{port=4409, ip=192.168.1.5, uuid=" + UUID + "}",
                msg.toString());
    }

    @Test
    public void crcMismatchIsRejected() throws Exception {
        byte[] frame = CommandHelper.packCallingMsg("10.0.0.2", 4410, UUID, ChatConstant.VISE_COMMAND_TYPE_START_MSG);
        // Changing only the last byte is enough for unpackData to return null.
        frame[frame.length - 1]++;
        assertNull(CommandHelper.unpackData(frame));
        frame[frame.length - 1]--;
        // The last byte is restored first, so the null comes from flipping one bit inside the
        // frame alone.
        frame[20] ^= 1;
        assertNull(CommandHelper.unpackData(frame));
    }

    @Test
    public void wrongLengthIsRejected() throws Exception {
        byte[] finish = CommandHelper.pkgFileFinish();
        assertEquals(ChatConstant.VISE_COMMAND_TRANSLATE_FINISH, CommandHelper.unpackData(finish).getMsgType());
        // The finish frame unpacks as it is; with a zero byte appended, or with its last byte cut,
        // it is turned away.
        assertNull(CommandHelper.unpackData(Arrays.copyOf(finish, 7)));
        assertNull(CommandHelper.unpackData(Arrays.copyOf(finish, 5)));
        byte[] twoFrames = Arrays.copyOf(finish, 12);
        // Copies the frame's first six bytes again at offset 6, so two frames arrive in one
        // buffer, which must also come back as null.
        System.arraycopy(finish, 0, twoFrames, 6, 6);
        assertNull(CommandHelper.unpackData(twoFrames));
    }
}
