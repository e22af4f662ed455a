/*
 * Every call runs at once under the provider's lock. The whole index is built at the first call
 * after setRoot or rescan, so files added to the folder later stay unseen until rescan, whereas
 * Android's provider scans in the background and picks up new media by itself.
 */
package org.standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * It is no part of the app: the start and the tests register it, for example
 * <pre>
 *   MediaStoreProvider.setRoot(folder);
 *   Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
 * </pre>
 * It indexes the audio, video and image files under the root folder (with its subfolders; hidden
 * folders and folders holding a .nomedia file are skipped) into an in-memory SQLite table, and
 * answers query, insert, update and delete on content://media/VOLUME/audio/media, audio/albums,
 * audio/artists, video/media, images/media and file, each also with /ID, with MediaStore's column
 * names; selections, their arguments and sort orders are SQL as with the real provider. All
 * volumes (external, internal) share one index. Title, artist, album, composer, year, track and
 * duration are read from the file's tags with jaudiotagger; a missing title becomes the file name
 * without its extension, a missing artist or album stays null. MP4-family video durations come
 * from the movie header. Embedded cover art is written to the cache folder and given as the
 * album's album_art. A new root, set with setRoot, is indexed at the next call.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int TYPE_NONE = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    private static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int TYPE_AUDIO = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    private static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private static final String[][] COLUMNS = {
            {MediaStore.MediaColumns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {MediaStore.MediaColumns.DATA, "TEXT"},
            {MediaStore.MediaColumns.DISPLAY_NAME, "TEXT"},
            {MediaStore.MediaColumns.TITLE, "TEXT"},
            {MediaStore.MediaColumns.SIZE, "INTEGER"},
            {MediaStore.MediaColumns.MIME_TYPE, "TEXT"},
            {MediaStore.Files.FileColumns.MEDIA_TYPE, "INTEGER NOT NULL DEFAULT 0"},
            {MediaStore.MediaColumns.DATE_ADDED, "INTEGER"},
            {MediaStore.MediaColumns.DATE_MODIFIED, "INTEGER"},
            {MediaStore.MediaColumns.DURATION, "INTEGER"},
            {MediaStore.Audio.AudioColumns.ARTIST, "TEXT"},
            {MediaStore.Audio.AudioColumns.ARTIST_ID, "INTEGER"},
            {MediaStore.Audio.AudioColumns.ALBUM, "TEXT"},
            {MediaStore.Audio.AudioColumns.ALBUM_ID, "INTEGER"},
            {MediaStore.Audio.AudioColumns.COMPOSER, "TEXT"},
            {MediaStore.Audio.AudioColumns.YEAR, "INTEGER"},
            {MediaStore.Audio.AudioColumns.TRACK, "INTEGER"},
            {MediaStore.Audio.AudioColumns.BOOKMARK, "INTEGER"},
            {MediaStore.Audio.AudioColumns.IS_MUSIC, "INTEGER NOT NULL DEFAULT 0"},
            {MediaStore.Audio.AudioColumns.IS_RINGTONE, "INTEGER NOT NULL DEFAULT 0"},
            {MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "INTEGER NOT NULL DEFAULT 0"},
            {MediaStore.Audio.AudioColumns.IS_ALARM, "INTEGER NOT NULL DEFAULT 0"},
            {MediaStore.Audio.AudioColumns.IS_PODCAST, "INTEGER NOT NULL DEFAULT 0"},
            {MediaStore.MediaColumns.WIDTH, "INTEGER"},
            {MediaStore.MediaColumns.HEIGHT, "INTEGER"},
            {MediaStore.MediaColumns.BUCKET_ID, "INTEGER"},
            {MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "TEXT"},
            {MediaStore.MediaColumns.VOLUME_NAME, "TEXT"},
    };

    private static final String[][] MIME_TYPES = {
            {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"wav", "audio/x-wav"},
            {"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/ogg"}, {"flac", "audio/flac"},
            {"wma", "audio/x-ms-wma"}, {"amr", "audio/amr"}, {"mid", "audio/midi"}, {"aif", "audio/x-aiff"},
            {"aiff", "audio/x-aiff"},
            {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"mkv", "video/x-matroska"},
            {"webm", "video/webm"}, {"avi", "video/avi"}, {"mov", "video/quicktime"}, {"ts", "video/mp2t"},
            {"wmv", "video/x-ms-wmv"}, {"flv", "video/x-flv"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"webp", "image/webp"}, {"bmp", "image/x-ms-bmp"}, {"heic", "image/heic"},
    };

    private static final Set<String> MP4_FAMILY = new HashSet<>(Arrays.asList("mp4", "m4v", "m4a", "3gp", "mov"));

    private static volatile File root;
    private static volatile int rootGeneration;

    private final Set<String> columnNames = new HashSet<>();
    private final HashMap<String, Long> albumIds = new HashMap<>();
    private final HashMap<String, Long> artistIds = new HashMap<>();
    private SQLiteDatabase db;
    private int indexedGeneration = -1;

    /**
     * The folder whose media the provider indexes; it is read at the next call of any provider.
     */
    public static void setRoot(File folder) {
        root = folder;
        rootGeneration++;
    }

    /**
     * Makes the next call index the root folder again, dropping inserted rows and deletions.
     */
    public static void rescan() {
        rootGeneration++;
    }

    @Override
    public boolean onCreate() {
        for (String[] column : COLUMNS) {
            columnNames.add(column[0]);
        }
        return true;
    }

    /** What a content URI points at: a table or view, its media type, and an optional row id. */
    private static class Target {
        final String table;
        final int mediaType;
        final String id;
        final boolean writable;

        Target(String table, int mediaType, String id, boolean writable) {
            this.table = table;
            this.mediaType = mediaType;
            this.id = id;
            this.writable = writable;
        }
    }

    private static Target match(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 2 && s.get(1).equals("file")) {
            return new Target("files", -1, s.size() >= 3 ? s.get(2) : null, true);
        }
        if (s.size() < 3 || s.size() > 4) return null;
        String id = s.size() == 4 ? s.get(3) : null;
        String kind = s.get(1) + "/" + s.get(2);
        switch (kind) {
            case "audio/media":
                return new Target("audio", TYPE_AUDIO, id, true);
            case "audio/albums":
                return new Target("albums", -1, id, false);
            case "audio/artists":
                return new Target("artists", -1, id, false);
            case "video/media":
                return new Target("video", TYPE_VIDEO, id, true);
            case "images/media":
                return new Target("images", TYPE_IMAGE, id, true);
            default:
                return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = match(uri);
        if (target == null) return null;
        ensureIndex();
        String where = selection;
        String[] args = selectionArgs;
        if (target.id != null) {
            where = DatabaseUtils.concatenateWhere(MediaStore.MediaColumns._ID + "=?", selection);
            args = prepend(target.id, selectionArgs);
        }
        Cursor cursor = db.query(target.table, projection, where, args, null, null, sortOrder);
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target target = match(uri);
        if (target == null || !target.writable || target.id != null) return null;
        ensureIndex();
        ContentValues row = known(values);
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        int type = target.mediaType;
        if (type < 0) {
            Integer given = row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
            type = given != null ? given : (path != null ? typeOf(new File(path).getName()) : TYPE_NONE);
        }
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        if (!row.containsKey(MediaStore.MediaColumns.VOLUME_NAME) && !uri.getPathSegments().isEmpty()) {
            row.put(MediaStore.MediaColumns.VOLUME_NAME, uri.getPathSegments().get(0));
        }
        Tags tags = path != null ? complete(row, new File(path), type) : null;
        setGroupIds(row);

        // A path already indexed gets its row updated, as a rescan of that file would.
        long id = -1;
        if (path != null) {
            Cursor c = db.query("files", new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{path}, null, null, null);
            if (c.moveToFirst()) id = c.getLong(0);
            c.close();
        }
        if (id >= 0) {
            db.update("files", row, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)});
        } else {
            id = db.insert("files", null, row);
            if (id < 0) return null;
        }
        storeArt(row.getAsLong(MediaStore.Audio.AudioColumns.ALBUM_ID), tags);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = match(uri);
        if (target == null || !target.writable) return 0;
        ensureIndex();
        ContentValues row = known(values);
        row.remove(MediaStore.MediaColumns._ID);
        setGroupIds(row);
        if (row.size() == 0) return 0;
        String[] where = where(target, selection, selectionArgs);
        int count = db.update("files", row, where[0], Arrays.copyOfRange(where, 1, where.length));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = match(uri);
        if (target == null || !target.writable) return 0;
        ensureIndex();
        String[] where = where(target, selection, selectionArgs);
        // Only rows go here; the files stay on disk, whereas Android's provider also deletes the
        // file behind each media row it removes.
        int count = db.delete("files", where[0], Arrays.copyOfRange(where, 1, where.length));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Target target = match(uri);
        if (target == null) return null;
        String kind = target.table.equals("files") ? "file" : target.table;
        // For images this gives vnd.android.cursor.dir/images, where
        // MediaStore.Images.Media.CONTENT_TYPE is vnd.android.cursor.dir/image.
        return (target.id != null ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + kind;
    }

    /** The where clause on the files table for a target, then its arguments. */
    private static String[] where(Target target, String selection, String[] selectionArgs) {
        String where = selection;
        String[] args = selectionArgs;
        if (target.id != null) {
            where = DatabaseUtils.concatenateWhere(MediaStore.MediaColumns._ID + "=?", where);
            args = prepend(target.id, args);
        }
        if (target.mediaType >= 0) {
            where = DatabaseUtils.concatenateWhere(MediaStore.Files.FileColumns.MEDIA_TYPE + "=?", where);
            args = prepend(String.valueOf(target.mediaType), args);
        }
        String[] result = new String[1 + (args == null ? 0 : args.length)];
        result[0] = where;
        if (args != null) System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    private static String[] prepend(String first, String[] rest) {
        return rest == null ? new String[]{first} : DatabaseUtils.appendSelectionArgs(new String[]{first}, rest);
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private ContentValues known(ContentValues values) {
        ContentValues row = new ContentValues();
        if (values == null) return row;
        for (String key : values.keySet()) {
            if (columnNames.contains(key)) {
                Object value = values.get(key);
                if (value instanceof Boolean) {
                    row.put(key, (Boolean) value ? 1 : 0);
                } else {
                    row.put(key, value == null ? null : value.toString());
                }
            }
        }
        return row;
    }

    /**
     * Gives the row the ids of its album and artist names. A new audio row always gets them, an
     * untagged one those of the empty name; an update only where it sets a name.
     */
    private void setGroupIds(ContentValues row) {
        boolean audio = Integer.valueOf(TYPE_AUDIO).equals(row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE));
        if ((audio || row.containsKey(MediaStore.Audio.AudioColumns.ALBUM)) && !row.containsKey(MediaStore.Audio.AudioColumns.ALBUM_ID)) {
            row.put(MediaStore.Audio.AudioColumns.ALBUM_ID, groupId(albumIds, row.getAsString(MediaStore.Audio.AudioColumns.ALBUM)));
        }
        if ((audio || row.containsKey(MediaStore.Audio.AudioColumns.ARTIST)) && !row.containsKey(MediaStore.Audio.AudioColumns.ARTIST_ID)) {
            row.put(MediaStore.Audio.AudioColumns.ARTIST_ID, groupId(artistIds, row.getAsString(MediaStore.Audio.AudioColumns.ARTIST)));
        }
    }

    private static long groupId(HashMap<String, Long> ids, String name) {
        String key = name == null ? "" : name;
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    private void ensureIndex() {
        if (db != null && db.isOpen() && indexedGeneration == rootGeneration) return;
        if (columnNames.isEmpty()) onCreate();
        if (db != null && db.isOpen()) db.close();
        indexedGeneration = rootGeneration;
        albumIds.clear();
        artistIds.clear();
        db = SQLiteDatabase.create(null);
        StringBuilder table = new StringBuilder("CREATE TABLE files (");
        for (int i = 0; i < COLUMNS.length; i++) {
            table.append(i == 0 ? "" : ", ").append(COLUMNS[i][0]).append(' ').append(COLUMNS[i][1]);
        }
        db.execSQL(table.append(")").toString());
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = " + TYPE_AUDIO);
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = " + TYPE_VIDEO);
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = " + TYPE_IMAGE);
        db.execSQL("CREATE VIEW albums AS SELECT audio.album_id AS _id, audio.album_id AS album_id, album,"
                + " MAX(artist) AS artist, MAX(artist_id) AS artist_id, album_art._data AS album_art,"
                + " MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs"
                + " FROM audio LEFT JOIN album_art ON audio.album_id = album_art.album_id GROUP BY audio.album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        if (root != null) scan(root);
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            int type = typeOf(file.getName());
            if (type == TYPE_NONE) continue;
            ContentValues row = new ContentValues();
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
            row.put(MediaStore.MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL);
            // All scanned audio counts as music here, while Android's scanner flags files in
            // ringtone, notification, alarm and podcast folders as those kinds instead.
            if (type == TYPE_AUDIO) row.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
            Tags tags = complete(row, file, type);
            setGroupIds(row);
            db.insert("files", null, row);
            storeArt(row.getAsLong(MediaStore.Audio.AudioColumns.ALBUM_ID), tags);
        }
    }

    /**
     * Fills the columns the row lacks from the file itself and, for audio and video, from its
     * tags, which it returns.
     */
    private static Tags complete(ContentValues row, File file, int type) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        long modified = file.exists() ? file.lastModified() / 1000 : System.currentTimeMillis() / 1000;
        putIfAbsent(row, MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        putIfAbsent(row, MediaStore.MediaColumns.DISPLAY_NAME, name);
        putIfAbsent(row, MediaStore.MediaColumns.MIME_TYPE, mimeOf(name));
        // date_added takes the file's modification time here; Android's provider records when the
        // row was added instead.
        putIfAbsent(row, MediaStore.MediaColumns.DATE_ADDED, modified);
        putIfAbsent(row, MediaStore.MediaColumns.DATE_MODIFIED, modified);
        if (file.getParentFile() != null) {
            putIfAbsent(row, MediaStore.MediaColumns.BUCKET_ID, (long) file.getParent().toLowerCase(Locale.ROOT).hashCode());
            putIfAbsent(row, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        }
        if (file.exists()) putIfAbsent(row, MediaStore.MediaColumns.SIZE, file.length());
        Tags tags = null;
        if ((type == TYPE_AUDIO || type == TYPE_VIDEO) && file.isFile()) {
            tags = Tags.read(file);
            putIfAbsent(row, MediaStore.MediaColumns.TITLE, tags.title);
            putIfAbsent(row, MediaStore.Audio.AudioColumns.ARTIST, tags.artist);
            putIfAbsent(row, MediaStore.Audio.AudioColumns.ALBUM, tags.album);
            putIfAbsent(row, MediaStore.Audio.AudioColumns.COMPOSER, tags.composer);
            putIfAbsent(row, MediaStore.Audio.AudioColumns.YEAR, tags.year);
            putIfAbsent(row, MediaStore.Audio.AudioColumns.TRACK, tags.track);
            putIfAbsent(row, MediaStore.MediaColumns.DURATION, tags.duration);
        }
        putIfAbsent(row, MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        return tags;
    }

    private static void putIfAbsent(ContentValues row, String key, Object value) {
        if (value == null || row.get(key) != null) return;
        if (value instanceof Long) row.put(key, (Long) value);
        else if (value instanceof Integer) row.put(key, (Integer) value);
        else row.put(key, value.toString());
    }

    /** Writes the embedded cover of a song as its album's art, once per album. */
    private void storeArt(Long albumId, Tags tags) {
        if (albumId == null || tags == null || tags.art == null) return;
        Cursor c = db.query("album_art", new String[]{"album_id"}, "album_id=?", new String[]{String.valueOf(albumId)},
                null, null, null);
        boolean known = c.moveToFirst();
        c.close();
        if (known) return;
        File folder = new File(getContext() != null ? getContext().getCacheDir()
                : new File(System.getProperty("java.io.tmpdir")), "media-standin-albumart");
        String extension = tags.artMime != null && tags.artMime.contains("png") ? ".png" : ".jpg";
        File file = new File(folder, albumId + extension);
        try {
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(tags.art);
            }
            ContentValues row = new ContentValues();
            row.put("album_id", albumId);
            row.put("_data", file.getAbsolutePath());
            db.insert("album_art", null, row);
        } catch (Exception e) {
            // The album is then shown without art.
        }
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeOf(String name) {
        String extension = extensionOf(name);
        for (String[] entry : MIME_TYPES) {
            if (entry[0].equals(extension)) return entry[1];
        }
        return null;
    }

    private static int typeOf(String name) {
        String mime = mimeOf(name);
        if (mime == null) return TYPE_NONE;
        if (mime.startsWith("audio/")) return TYPE_AUDIO;
        if (mime.startsWith("video/")) return TYPE_VIDEO;
        return TYPE_IMAGE;
    }

    /** What the tags of one file say; null where they say nothing. */
    private static class Tags {
        // Held here, since the logging framework keeps loggers only weakly.
        private static final Logger LIBRARY_LOG = Logger.getLogger("org.jaudiotagger");

        static {
            LIBRARY_LOG.setLevel(Level.OFF);
        }

        String title;
        String artist;
        String album;
        String composer;
        Integer year;
        Integer track;
        Long duration;
        byte[] art;
        String artMime;

        static Tags read(File file) {
            Tags tags = new Tags();
            try {
                AudioFile audioFile = AudioFileIO.read(file);
                Tag tag = audioFile.getTag();
                if (tag != null) {
                    tags.title = field(tag, FieldKey.TITLE);
                    tags.artist = field(tag, FieldKey.ARTIST);
                    tags.album = field(tag, FieldKey.ALBUM);
                    tags.composer = field(tag, FieldKey.COMPOSER);
                    tags.year = leadingNumber(field(tag, FieldKey.YEAR));
                    tags.track = leadingNumber(field(tag, FieldKey.TRACK));
                    try {
                        Artwork artwork = tag.getFirstArtwork();
                        if (artwork != null) {
                            tags.art = artwork.getBinaryData();
                            tags.artMime = artwork.getMimeType();
                        }
                    } catch (Exception e) {
                        // No usable cover.
                    }
                }
                AudioHeader header = audioFile.getAudioHeader();
                if (header != null && header.getPreciseTrackLength() > 0) {
                    tags.duration = Math.round(header.getPreciseTrackLength() * 1000);
                }
            } catch (Exception | Error e) {
                // Not a file the library reads (a video, say): the fallbacks below apply.
            }
            if (tags.duration == null && MP4_FAMILY.contains(extensionOf(file.getName()))) {
                tags.duration = mp4Duration(file);
            }
            return tags;
        }

        private static String field(Tag tag, FieldKey key) {
            try {
                String value = tag.getFirst(key);
                return value == null || value.trim().isEmpty() ? null : value.trim();
            } catch (Exception e) {
                return null;
            }
        }

        private static Integer leadingNumber(String value) {
            if (value == null) return null;
            int end = 0;
            while (end < value.length() && end < 9 && Character.isDigit(value.charAt(end))) end++;
            return end == 0 ? null : Integer.valueOf(value.substring(0, end));
        }

        /** The duration in the movie header (moov/mvhd) of an MP4-family file, in ms. */
        private static Long mp4Duration(File file) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                long[] moov = findBox(in, 0, in.length(), "moov");
                long[] mvhd = moov == null ? null : findBox(in, moov[0], moov[1], "mvhd");
                if (mvhd == null) return null;
                in.seek(mvhd[0]);
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                long timescale;
                long duration;
                if (version == 1) {
                    in.skipBytes(16);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readLong();
                } else {
                    in.skipBytes(8);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readInt() & 0xffffffffL;
                }
                return timescale == 0 ? null : duration * 1000 / timescale;
            } catch (Exception e) {
                return null;
            }
        }

        /** The payload start and the end of the first box of that type between start and end. */
        private static long[] findBox(RandomAccessFile in, long start, long end, String type) throws java.io.IOException {
            long position = start;
            byte[] name = new byte[4];
            while (position + 8 <= end) {
                in.seek(position);
                long size = in.readInt() & 0xffffffffL;
                in.readFully(name);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - position;
                }
                if (size < header) return null;
                if (new String(name, "ISO-8859-1").equals(type)) {
                    return new long[]{position + header, Math.min(position + size, end)};
                }
                position += size;
            }
            return null;
        }
    }
}
