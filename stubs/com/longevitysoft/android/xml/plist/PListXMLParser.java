/*
 * Stand-in for the longevitysoft plist parser, which no registry serves. It hands the parsing
 * on to dd-plist and hands the result, wrapped in the domain classes, to its handler.
 */
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /**
     * A stream that is not a plist throws IllegalStateException.
     */
    public void parse(InputStream input) throws IOException {
        NSObject root;
        try {
            root = PropertyListParser.parse(input);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        handler.setPlist(new PList(wrap(root)));
    }

    private static PListObject wrap(NSObject object) {
        if (object instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                dict.put(entry.getKey(), wrap(entry.getValue()));
            }
            return dict;
        }
        if (object instanceof NSArray) {
            Array array = new Array();
            for (NSObject item : ((NSArray) object).getArray()) {
                array.add(wrap(item));
            }
            return array;
        }
        return new com.longevitysoft.android.xml.plist.domain.String(object.toString());
    }
}
