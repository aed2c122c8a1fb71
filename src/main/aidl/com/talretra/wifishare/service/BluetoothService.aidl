// Binder interface of ServiceBluetooth (Bluetooth RFCOMM transfer).
package com.talretra.wifishare.service;

interface BluetoothService {
    void startSocketAccept();
    void stopSocketAccept();
    void startSocketConnect(String address);
    void stopSocketConnect();
    int getConnectStatus();
    int getType();
    String getConnectedName();
    String getConnectedAddress();
    boolean sendData(in byte[] data);
    boolean sendFile(int fileId, String path);
    boolean isTranslateFile();
}
