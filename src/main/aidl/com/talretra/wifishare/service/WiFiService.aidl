// Binder interface of ServiceWiFi (Wi-Fi LAN transfer).
package com.talretra.wifishare.service;

interface WiFiService {
    int startSocketAcceptPort();
    void stopSocketAcceptPort();
    void startSocketConnect(String host, int port);
    void stopSocketConnect();
    int getSocketAcceptPort();
    List<String> getSocketAcceptIP();
    int getConnectStatus();
    int getType();
    boolean sendData(in byte[] data);
    boolean sendFile(int fileId, String path);
    boolean isTranslateFile();
}
