/*
 * Stand-in for the maker's coreutil library, which can't be had: only the member fipsnss calls.
 * It hands on to XStream, permitting every type as XStream did by default before 1.4.18.
 */
package com.garvilia.coreutil.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

public class CoreXstream {

    private static final XStream xstream = new XStream();

    static {
        xstream.addPermission(AnyTypePermission.ANY);
    }

    public static XStream getXStream() {
        return xstream;
    }
}
