package com.huawei.hms.support.log.common;

/**
 * Stand-in for the HMS log library's Base64 (not served by any registry): encode() only, the
 * standard alphabet with padding, as HSOSApi calls it.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
