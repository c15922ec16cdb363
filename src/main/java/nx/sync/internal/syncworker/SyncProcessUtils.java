/*
 * Builds padded, single-line debug descriptions of maps and lists.
 */
package nx.sync.internal.syncworker;

import java.util.List;
import java.util.Map;

public class SyncProcessUtils {

    /**
     * Returns size spaces; zero or a negative size gives no spaces.
     */
    public static final String whitespace(int size) {
        String whiteSpace = "";
        for(int i = 1; i<=size; i++) {
            whiteSpace += " ";
        }
        return whiteSpace;
    }

    /**
     * Pads the name to 20 characters. For example, "pending" (7 characters) gets 13 spaces, then
     * one space, the size and the map's toString. Names of 20 or more characters get no padding.
     */
    public static final String stateString(Map<?,?> map, String name) {
        return ">"+name+whitespace(20-name.length())+" "+map.size()+" "+map;
    }

    public static final String stateString(List<?> list, String name) {
        return ">"+name+whitespace(20-name.length())+" "+list.size()+" "+list;
    }

}
