/*
 * Holds the one-byte values of the socket frame: a start flag, a protocol version, and the codes
 * placed in the frame's type byte that CommandHelper packs and switches on.
 */
package com.talretra.wifishare.message.common;

/**
 * Two pairs share a value: START_FILE and NEXT_FILE are both 0x01, and NEXT_COMMAND and TYPE_NONE
 * are both 0x02. A switch can carry only one label for each, and the byte alone cannot tell the
 * two apart.
 */
public class ChatConstant {

    //VISE的SOCKET协议版本
    public static final byte VISE_COMMAND_PROTOCOL_VERSION = (byte) 0xF0;

    //VISE的SOCKET协议起始标志
    public static final byte VISE_COMMAND_START_FLAG = (byte) 0x0F;

    //发起聊天
    public static final byte VISE_COMMAND_TYPE_START_MSG = (byte) 0x00;
    //发起文件传输
    public static final byte VISE_COMMAND_TYPE_START_FILE = (byte) 0x01;
    //收到发起/允许传输文件
    public static final byte VISE_COMMAND_NEXT_FILE = (byte) 0x01;
    //传输下一个文件（以及可以传输下一个文件）
    public static final byte VISE_COMMAND_NEXT_COMMAND = (byte) 0x02;
    //无操作
    public static final byte VISE_COMMAND_TYPE_NONE = (byte) 0x02;
    //发消息（文本）
    public static final byte VISE_COMMAND_TYPE_TEXT = (byte) 0x03;
    //文件
    public static final byte VISE_COMMAND_TYPE_FILE = (byte) 0x04;
    //图片
    public static final byte VISE_COMMAND_TYPE_IMAGE = (byte) 0x05;
    //音频
    public static final byte VISE_COMMAND_TYPE_AUDIO = (byte) 0x06;
    //视频
    public static final byte VISE_COMMAND_TYPE_VIDEO = (byte) 0x07;
    //文件信息
    public static final byte VISE_COMMAND_TYPE_FILE_INFO = (byte) 0x08;
    //收到文件的回应
    public static final byte VISE_COMMAND_TYPE_FILE_CALLBACK = (byte) 0x09;
    //结束发送
    public static final byte VISE_COMMAND_TRANSLATE_FINISH = (byte) 0x10;

}
