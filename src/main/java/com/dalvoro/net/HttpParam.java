/*
 * Holds one name and value pair that buildURLParam encodes into form or query text.
 */
package com.dalvoro.net;

/** One name=value request parameter. */
public class HttpParam {

    final String name;
    final Object value;

    public HttpParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
