/*
 * Wraps a list of path strings; getList returns the live list itself.
 */
package app.playlist;

import java.util.ArrayList;

public class PathList {
    private ArrayList<String> paths = new ArrayList<>();

    public ArrayList<String> getList() {
        return paths;
    }
}
