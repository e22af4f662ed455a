/*
 * Formats byte counts as short text with one decimal and walks a folder tree to collect the paths
 * of its files.
 */
package app.concurrent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File sizes for display and the files below a folder.
 */
public class FileUtils {

    public static String formatSize(long bytes) {
        // Below 1 KB the count is shown whole, e.g. 512 gives "512 B"; negative values also take
        // this branch.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        // Starts at -1 so that the first division lands on KB; because bytes is at least 1024
        // here, the loop always runs at least once. Example: 1536 becomes 1.5 with unit 0, giving
        // "1.5 KB".
        int unit = -1;
        // The unit cap keeps very large sizes in TB: 2^50 bytes is divided four times to 1024,
        // giving "1024.0 TB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /** The paths of every file below the folder, at any depth. */
    public static List<String> listSubFilePaths(String path) throws IOException {
        File[] children = new File(path).listFiles();
        // listFiles returns null when the path is not a listable directory. That becomes an
        // exception, and inside the recursion one unreadable subfolder ends the whole listing with
        // it.
        if (children == null) throw new IOException("Cannot list " + path);
        List<String> paths = new ArrayList<>();
        for (File child : children) {
            // Folders are descended into and never added themselves, so only non-directory entries
            // appear, in the order listFiles gives them.
            if (child.isDirectory()) paths.addAll(listSubFilePaths(child.getPath()));
            else paths.add(child.getPath());
        }
        return paths;
    }
}
