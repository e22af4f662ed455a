/*
 * Parses lyrics in two passes. While reading, every time tag of a line adds a pair of time and
 * text index, together with a copy of the line's text. After reading, the pairs are sorted and
 * mapped back to their texts. Only the resulting strings are kept; the times are dropped.
 */
package app.lyrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an .lrc file into its lyric lines, in the order they are sung, without their time tags.
 * Example: "[00:12.00][01:30.50]Hello" gives "Hello" at 12 s and again at 90.5 s. ID tags such
 * as "[ar:Artist]" or "[offset:200]" are left out. A line without a time tag keeps its place after
 * the tagged line before it.
 */
public class LrcParser {

    /**
     * Minutes, seconds and an optional fraction after '.' or ':'; each part may have any number of
     * digits.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
    /**
     * A whole line made of one tag whose name is letters only, with nothing after it; time tags
     * start with digits, so they never match.
     */
    private static final Pattern ID_TAG = Pattern.compile("^\\[[A-Za-z]+:[^\\]]*\\]\\s*$");

    private final String[] lines;

    private LrcParser(String[] lines) {
        this.lines = lines;
    }

    public String[] getLines() {
        return lines;
    }

    public static LrcParser parse(BufferedReader reader) throws IOException {
        final List<long[]> times = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        long lastTime = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || ID_TAG.matcher(line).matches()) {
                continue;
            }
            Matcher m = TIME_TAG.matcher(line);
            List<Long> lineTimes = new ArrayList<>();
            int end = 0;
            // Only tags that follow each other from the start of the line count, and the first gap
            // ends the loop. A tag later in the line stays in the text: "[00:01.00]Hi [00:02.00]"
            // keeps "Hi [00:02.00]".
            while (m.find() && m.start() == end) {
                // Example: "[01:30.50]" gives 1 * 60000 + 30 * 1000 = 90000, plus 500 from the
                // fraction, so 90500 ms. Seconds are not checked against 59. A digit run beyond
                // the long range makes parseLong throw NumberFormatException.
                long ms = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000;
                String fraction = m.group(3);
                if (fraction != null) {
                    // ".5" is 500 ms, ".50" is 500 ms, ".500" is 500 ms
                    String f = (fraction + "00").substring(0, 3);
                    // Digits past the third are cut off, so ".1234" adds 123 ms.
                    ms += Long.parseLong(f);
                }
                lineTimes.add(ms);
                end = m.end();
            }
            // A tagged line with no text is kept as an empty string, so a pause in the lyrics
            // shows as a blank line.
            String text = line.substring(end).trim();
            // An untagged line takes the highest time read so far, so it sorts after the earlier
            // lines with that time; with no tagged line before it, the time is 0.
            if (lineTimes.isEmpty()) {
                lineTimes.add(lastTime);
            }
            for (Long time : lineTimes) {
                // Each pair stores its time and the index of its own copy of the text; that index
                // also records read order, which breaks ties.
                times.add(new long[]{time, texts.size()});
                texts.add(text);
                // Math.max keeps the latest time seen, not the last one on the line:
                // "[01:00][00:10]x" leaves lastTime at 60000.
                lastTime = Math.max(lastTime, time);
            }
        }
        // Stable sort on the time, then the read order.
        Collections.sort(times, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                if (a[0] != b[0]) return a[0] < b[0] ? -1 : 1;
                return Long.compare(a[1], b[1]);
            }
        });
        // A line with two time tags appears twice in the result. An empty file, or one holding
        // only ID tags, gives an empty array.
        String[] result = new String[times.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = texts.get((int) times.get(i)[1]);
        }
        // getLines returns this array itself, not a copy.
        return new LrcParser(result);
    }
}
