/*
 * Builds and parses the byte frames sent over the socket. Each pack method lays out a payload in a
 * ByteBuffer and hands it, with a type byte, to ViseAssemble.Builder. unpackData first checks the
 * start flag, length field and CRC8 through isRightCommand, then picks a message class from the
 * type byte at index 4 and reads the payload from index 5. Packers return null for null or empty
 * input; unpackData returns null for bad frames and a message with unset fields when a payload is
 * too short.
 */
package com.talretra.wifishare.message.common;

import com.talretra.wifishare.message.model.BaseMessage;
import com.talretra.wifishare.message.model.CallingMessage;
import com.talretra.wifishare.message.model.FileMessage;
import com.talretra.wifishare.message.model.ViseAssemble;
import com.talretra.wifishare.message.util.CRCUtil;
import com.talretra.wifishare.message.util.ConvertUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CommandHelper {

    /**
     * Payload is ip length (2 bytes), uuid length (2), port (4), then the ip and uuid bytes. An
     * 11-byte ip and a 36-byte uuid give 8 + 11 + 36 = 55 bytes.
     */
    public static byte[] packCallingMsg(String ip, int port, String uuid, byte command) throws UnsupportedEncodingException {
        if (ip != null && !ip.isEmpty() && uuid != null && !uuid.isEmpty()) {
            byte[] ipBytes = ip.getBytes("UTF-8");
            byte[] uuidBytes = uuid.getBytes("UTF-8");
            ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 2 + 4
                    + ipBytes.length + uuidBytes.length);
            //实际占用：2=ipLength、2=uuidLength, 4=port；
            //参数占用：ipBytes.length、uuidBytes.length
            byteBuffer.put(ConvertUtil.intToBytesHigh(ipBytes.length, 2));
            byteBuffer.put(ConvertUtil.intToBytesHigh(uuidBytes.length, 2));
            byteBuffer.put(ConvertUtil.intToBytesHigh(port, 4));
            byteBuffer.put(ipBytes);
            byteBuffer.put(uuidBytes);
            return new ViseAssemble.Builder()
                    .setCommandFlag(command)
                    .setData(byteBuffer.array()).assembleCommand();
        } else {
            return null;
        }
    }

    /**
     * The UTF-8 text is the whole payload.
     */
    public static byte[] packMsg(String msg) throws UnsupportedEncodingException {
        if (msg != null && !msg.isEmpty()) {
            return new ViseAssemble.Builder()
                    .setCommandFlag(ChatConstant.VISE_COMMAND_TYPE_TEXT)
                    .setData(msg.getBytes("UTF-8")).assembleCommand();
        } else {
            return null;
        }
    }

    public static byte[] packFile(File file) throws UnsupportedEncodingException {
        return packFile(file, ChatConstant.VISE_COMMAND_TYPE_FILE);
    }

    /**
     * Payload is file length (4 bytes, file.length() cast to int), name length (2), then the UTF-8
     * name. "a.txt" gives 4 + 2 + 5 = 11 bytes.
     */
    public static byte[] packFile(File file, byte command) throws UnsupportedEncodingException {
        if (file != null && file.getName() != null && !file.getName().isEmpty()) {
            byte[] fileNameBytes = file.getName().getBytes("UTF-8");
            ByteBuffer byteBuffer = ByteBuffer.allocate(4 + 2
                    + fileNameBytes.length);
            //实际占用：4=fileLength、2=fileNameLength；
            //参数占用：fileNameBytes.length；
            byteBuffer.put(ConvertUtil.intToBytesHigh((int) file.length(), 4));
            byteBuffer.put(ConvertUtil.intToBytesHigh(fileNameBytes.length, 2));
            byteBuffer.put(fileNameBytes);
            return new ViseAssemble.Builder()
                    .setCommandFlag(command)
                    .setData(byteBuffer.array()).assembleCommand();
        } else {
            return null;
        }
    }

    /**
     * Carries only the type byte and no payload.
     */
    public static byte[] pkgFileFinish() {
        return new ViseAssemble.Builder()
                .setCommandFlag(ChatConstant.VISE_COMMAND_TRANSLATE_FINISH).assembleCommand();
    }

    public static byte[] packNone() {
        return new ViseAssemble.Builder()
                .setCommandFlag(ChatConstant.VISE_COMMAND_TYPE_NONE).assembleCommand();
    }

    public static BaseMessage unpackData(byte[] data) throws UnsupportedEncodingException {
        if (data == null) {
            return null;
        } else if (isRightCommand(data)) {
            // After the check passes, the header length equals data.length - 6, so copying that
            // many bytes from index 5 ends just before the CRC byte.
            byte msgType = data[4];
            switch (msgType) {
                case ChatConstant.VISE_COMMAND_TRANSLATE_FINISH:
                    BaseMessage messageFinish = new BaseMessage();
                    messageFinish.setMsgType(data[4]);
                    messageFinish.setMsgLength(0);
                    messageFinish.setMsgContent("");
                    return messageFinish;
                case ChatConstant.VISE_COMMAND_TYPE_TEXT:
                    BaseMessage message = new BaseMessage();
                    byte[] lengthByte = new byte[]{data[1], data[2]};
                    int msgLength = ConvertUtil.bytesToIntHigh(lengthByte, 0);
                    byte[] contentByte = new byte[msgLength];
                    System.arraycopy(data, 5, contentByte, 0, msgLength);
                    // At zero length the message comes back with no type, length or content set.
                    if (contentByte.length < 1) {
                        return message;
                    }
                    message.setMsgType(data[4]);
                    message.setMsgLength(msgLength);
                    message.setMsgContent(new String(contentByte, "UTF-8"));
                    return message;
                case ChatConstant.VISE_COMMAND_TYPE_START_MSG:
                case ChatConstant.VISE_COMMAND_TYPE_START_FILE:
                    CallingMessage messageCalling = new CallingMessage();
                    byte[] callingLengthByte = new byte[]{data[1], data[2]};
                    int callingMsgLength = ConvertUtil.bytesToIntHigh(callingLengthByte, 0);
                    byte[] commonByte = new byte[callingMsgLength];
                    System.arraycopy(data, 5, commonByte, 0, callingMsgLength);
                    // Fewer than 8 bytes cannot hold both lengths and the port.
                    if (commonByte.length < 8) {
                        return messageCalling;
                    }

                    byte[] ipLengthBytes = new byte[]{commonByte[0], commonByte[1]};
                    byte[] uuidLengthBytes = new byte[]{commonByte[2], commonByte[3]};
                    byte[] portBytes = new byte[]{commonByte[4], commonByte[5],
                            commonByte[6], commonByte[7]};

                    int ipLength = ConvertUtil.bytesToIntHigh(ipLengthBytes, 2);
                    int uuidLength = ConvertUtil.bytesToIntHigh(uuidLengthBytes, 2);
                    // The long sum stops two large lengths from wrapping below the limit. In a
                    // 55-byte payload, 11 + 36 = 47 exactly fills the bytes after the fixed 8.
                    if (ipLength < 0 || uuidLength < 0
                            || (long) ipLength + uuidLength > commonByte.length - 8) {
                        return messageCalling;
                    }
                    byte[] ipBytes = new byte[ipLength];
                    byte[] uuidBytes = new byte[uuidLength];
                    System.arraycopy(commonByte, 8, ipBytes, 0, ipBytes.length);
                    System.arraycopy(commonByte, 8 + ipBytes.length, uuidBytes, 0, uuidBytes.length);

                    messageCalling.setMsgType(data[4]);
                    messageCalling.setMsgLength(callingMsgLength);
                    messageCalling.setPort(ConvertUtil.bytesToIntHigh(portBytes, 4));
                    messageCalling.setIp(new String(ipBytes, "UTF-8"));
                    messageCalling.setUuid(new String(uuidBytes, "UTF-8"));
                    return messageCalling;
                case ChatConstant.VISE_COMMAND_TYPE_FILE:
                case ChatConstant.VISE_COMMAND_TYPE_FILE_INFO:
                case ChatConstant.VISE_COMMAND_TYPE_FILE_CALLBACK:
                    FileMessage fileMessage = new FileMessage();
                    byte[] fileMsgLengthByte = new byte[]{data[1], data[2]};
                    int fileMsgLength = ConvertUtil.bytesToIntHigh(fileMsgLengthByte, 0);
                    byte[] fileByte = new byte[fileMsgLength];
                    System.arraycopy(data, 5, fileByte, 0, fileMsgLength);
                    // Needs the 6 fixed bytes plus at least one name byte.
                    if (fileByte.length < 7) {
                        return fileMessage;
                    }

                    byte[] fileLengthBytes = new byte[]{fileByte[0], fileByte[1], fileByte[2], fileByte[3]};
                    byte[] fileNameLengthBytes = new byte[]{fileByte[4], fileByte[5]};
                    // The name takes every byte after the fixed 6, and the declared name length is
                    // only stored. An 11-byte payload yields a 5-byte name.
                    byte[] fileNameBytes = new byte[fileByte.length - 6];
                    System.arraycopy(fileByte, 6, fileNameBytes, 0, fileNameBytes.length);

                    fileMessage.setMsgType(data[4]);
                    fileMessage.setMsgLength(fileMsgLength);
                    fileMessage.setFileLength(ConvertUtil.bytesToIntHigh(fileLengthBytes, 4));
                    fileMessage.setFileName(new String(fileNameBytes, "UTF-8"));
                    fileMessage.setFileNameLength(ConvertUtil.bytesToIntHigh(fileNameLengthBytes, 2));
                    return fileMessage;
                case ChatConstant.VISE_COMMAND_TYPE_NONE:
                // Unlisted type bytes end up here too, and the result carries TYPE_NONE rather
                // than the received byte.
                default:
                    //未知类型按无操作处理
                    BaseMessage messageNone = new BaseMessage();
                    messageNone.setMsgType(ChatConstant.VISE_COMMAND_TYPE_NONE);
                    messageNone.setMsgLength(0);
                    messageNone.setMsgContent("");
                    return messageNone;
            }
        }
        return null;
    }

    //格式：
    // byte[0]：起始标志 0x0F
    // byte[1]、byte[2]：数据长度（总长度-6）
    // byte[4]：操作类型
    // byte[data.length-1]：CRC8校验值（校验 byte[1] ~ byte[data.length-2]）
    private static boolean isRightCommand(byte[] data) {
        // Six bytes is the size of a frame with an empty payload: flag, two length bytes, byte 3,
        // type and CRC. Shorter arrays are rejected before any indexing.
        if (data == null || data.length < 6) return false;
        byte[] lengthBytes = new byte[]{data[1], data[2]};
        // The field must equal total length minus 5 header bytes and 1 CRC byte, so truncated or
        // padded frames fail.
        byte[] expectedLengthBytes = ConvertUtil.intToBytesHigh(data.length - 6, 2);
        byte[] dataByte = new byte[data.length - 2];
        System.arraycopy(data, 1, dataByte, 0, data.length - 2);
        // Covers index 1 through data.length - 2, so every byte except the start flag and the CRC
        // itself.
        byte crc8 = CRCUtil.calcCrc8(dataByte);
        return data[0] == ChatConstant.VISE_COMMAND_START_FLAG &&
                Arrays.equals(lengthBytes, expectedLengthBytes) && data[data.length - 1] == crc8;
    }

}
