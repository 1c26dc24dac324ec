/*
 * Holds one string key with its string value as public mutable fields.
 */
package com.dalmevan.mangav3_lite.masters;

public class BasicNameValuePair {
    public String key = "";
    public String value = "";

    public BasicNameValuePair(String key,String value) {
        this.key = key;
        this.value = value;
    }
}
