// Stand-in for the Tencent GDT ad SDK (not served by any registry): validity of a loaded video ad.
package com.qq.e.comm.util;

public enum VideoAdValidity {
    VALID
}
