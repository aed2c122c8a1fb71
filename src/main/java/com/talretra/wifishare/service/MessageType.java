package com.talretra.wifishare.service;

/**
 * 传输的数据类型
 */
public enum MessageType {

    /**
     * MSG is declared first, so its ordinal is 0 and FILE's is 1.
     */
    MSG, //消息
    FILE //文件
}
