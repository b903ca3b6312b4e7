/*
 * Stand-in for the longevitysoft plist domain, which no registry serves: any value in a plist.
 */
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {
}
