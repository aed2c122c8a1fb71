package com.dalvoro.serializer.json;

/** A JSON reply that could not be mapped; code 1 = field mapping failed, 3 = unparseable reply. */
public class JSONSerializingException extends Exception {

    public JSONSerializingException(int code) {
        super("JSON serializing error " + code);
    }
}
