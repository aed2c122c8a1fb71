package com.talretra.wifishare.message.model;

/**
 * A calling frame (0x00 message channel, 0x01 file channel): the sender's ip, port and uuid.
 */
public class CallingMessage extends BaseMessage {
    private int port;
    private String ip;
    private String uuid;

    public void setPort(int port) {
        this.port = port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return super.toString() + "{port=" + port + ", ip=" + ip + ", uuid=" + uuid + "}";
    }
}
