package com.talretra.wifishare.message.model;

/**
 * A message decoded from one frame: its type byte, payload length and text content.
 */
public class BaseMessage {
    private byte msgType;
    private int msgLength;
    private String msgContent;

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + msgType + ", length=" + msgLength + ", content=" + msgContent + "}";
    }
}
