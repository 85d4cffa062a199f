/*
 * A mutable pair of a placement name and a label for where that name was resolved from.
 */
package csdk.gluads.util;

public class PlacementInfo {
    public String mSource;
    public String mName;

    public PlacementInfo(String source, String name) {
        mSource = source;
        mName = name;
    }
}
