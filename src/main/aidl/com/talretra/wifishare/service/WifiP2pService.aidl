// Binder interface of ServiceWifiP2p (Wi-Fi Direct).
package com.talretra.wifishare.service;

interface WifiP2pService {
    int openP2pPort(String ip);
    void closeP2pPort(String ip);
    int getConnectStatus(String ip);
}
