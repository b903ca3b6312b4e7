/*
 * Stand-in for the longevitysoft plist domain, which no registry serves: a plist string.
 */
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {

    private final java.lang.String value;

    public String(java.lang.String value) {
        this.value = value;
    }

    public java.lang.String getValue() {
        return value;
    }
}
