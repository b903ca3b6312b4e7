/*
 * Stand-in for the longevitysoft plist domain, which no registry serves: a plist array.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {

    private final List<PListObject> items = new ArrayList<PListObject>();

    public void add(PListObject item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public PListObject get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<PListObject> iterator() {
        return items.iterator();
    }
}
