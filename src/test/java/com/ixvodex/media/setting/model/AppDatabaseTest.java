/*
 * Exercises AppDatabase as the application opens it: Room over a file named database, with the one
 * migration from schema 1 to 2. The first test writes a row through each DAO, then closes and
 * reopens the database so that every read comes from the file. It then checks the values, an
 * update, lookups by id, and the history's replace, order and delete rules. The second test builds
 * a version-2 file, turns it into a version-1 file with plain SQLite by dropping history and
 * lowering the user version, and reopens it through Room so that the migration must run. The close
 * in tearDown releases whichever instance a test left open.
 */
package com.ixvodex.media.setting.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
// App joins the build with the start (MainActivityNew); until then a plain Application stands in.
@Config(application = Application.class)
public class AppDatabaseTest {
    // App.onCreate's migration, which is private to App: schema 1 had every table but history.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'history' ('id' TEXT PRIMARY KEY NOT NULL, 'state' INTEGER NOT NULL, 'time' INTEGER NOT NULL, 'data' TEXT, 'temp' TEXT)");
        }
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private AppDatabase database;

    /** As App.onCreate opens it. */
    private AppDatabase open() {
        // The fixed name makes every call open the same file, which both tests rely on across
        // their close and reopen; allowing main-thread queries lets the DAOs run synchronously on
        // the test thread.
        return Room.databaseBuilder(context, AppDatabase.class, "database")
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2)
                .build();
    }

    @After
    public void close() {
        if (database != null) database.close();
    }

    @Test
    public void keepsSettingsPresetsFavouritesPlaylistsAndHistory() {
        database = open();
        AppSettings settings = new AppSettings();
        settings.lastAudioId = 42;
        settings.folderPath = "/music/rock";
        settings.shuffleMode = 2;
        settings.playbackSpeed = 1.5f;
        settings.ratingFilter = 3;
        database.getSettingDao().insert(settings);
        long presetId = database.getEqPresetDao().insert(new EqualizerPreset("Mine", 1f, 2f, 3f, 4f, 5f, 6f, -7f));
        database.getPlaylistDao().insert(new Favorite(7, 3, 4.5f, new Date(1000L), "art.jpg"));
        // The first playlist inserted into the empty table comes back with id 1, the row that the
        // favourites lookup reads.
        long favouritesId = database.getFavoriteDao().insertAndGetId(new Playlist(0, "Favourites", "[5,6]", null, new Date(2000L)));
        long otherId = database.getFavoriteDao().insertAndGetId(new Playlist(0, "Other", "[9]", null, null));
        database.getHistoryDao().insert(new HistoryItem("12", 1, 100L, "old", null));
        database.getHistoryDao().insert(new HistoryItem("13", 0, 200L, null, null));
        // The same song again replaces its row.
        database.getHistoryDao().insert(new HistoryItem("12", 1, 300L, "new", null));
        // Closing before reopening means the assertions below read what reached the file, not
        // anything held by this instance.
        database.close();

        database = open();
        AppSettings loaded = database.getSettingDao().load();
        assertEquals(42, loaded.lastAudioId);
        assertEquals("/music/rock", loaded.folderPath);
        assertEquals(2, loaded.shuffleMode);
        assertEquals(1.5f, loaded.playbackSpeed, 0f);
        assertEquals(3, loaded.ratingFilter);
        loaded.lastFolderId = 1;
        loaded.ratingFilter = 4;
        database.getSettingDao().update(loaded);
        assertEquals(1, database.getSettingDao().load().lastFolderId);
        assertEquals(4, database.getSettingDao().load().ratingFilter);

        EqualizerPreset preset = database.getEqPresetDao().getById(presetId);
        assertEquals("Mine", preset.getName());
        assertEquals(1f, preset.eq60, 0f);
        assertEquals(-7f, preset.eq16k, 0f);

        Favorite favourite = database.getPlaylistDao().getAll()[0];
        assertEquals(7, favourite.getId());
        assertEquals(4.5f, favourite.getRate(), 0f);
        assertEquals(new Date(1000L), favourite.lastListen);

        // The favourites list is the playlist with id 1.
        assertEquals(1, favouritesId);
        assertEquals("[5,6]", database.getFavoriteDao().getFavoriteIds());
        Playlist other = database.getFavoriteDao().getById(otherId)[0];
        assertEquals("Other", other.getName());
        assertNull(other.addDate);
        assertEquals(new Date(2000L), database.getFavoriteDao().getById(favouritesId)[0].addDate);
        // An unknown id gives an empty array, not null.
        assertEquals(0, database.getFavoriteDao().getById(99).length);

        HistoryItem[] history = database.getHistoryDao().getAll();
        // Three inserts leave two rows, because the second insert for "12" replaced the first.
        assertEquals(2, history.length);
        // Newest first.
        assertEquals("12", history[0].getMusicId());
        assertEquals("new", history[0].data);
        // Only the id matches the stored row here and the other fields differ, yet the row is
        // still removed, so deletion goes by key.
        database.getHistoryDao().delete(new HistoryItem("12", 0, 0L, null, null));
        assertEquals("13", database.getHistoryDao().getAll()[0].getMusicId());
        database.getHistoryDao().clear();
        assertEquals(0, database.getHistoryDao().getAll().length);
    }

    @Test
    public void migratesAVersion1Database() {
        // Schema 1 is schema 2 without history.
        AppDatabase created = open();
        // Room creates the file lazily; asking for the writable database forces it to be built at
        // version 2 before the plain SQLite edits below.
        created.getOpenHelper().getWritableDatabase();
        created.close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("database").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE history");
        old.execSQL("INSERT INTO playlist (id, name, list) VALUES (?, ?, ?)", new Object[]{1, "Favourites", "[3]"});
        // Lowering the user version to 1 is what makes the next Room open run MIGRATION_1_2; Room
        // then checks the resulting schema against the entities, so a mismatched CREATE TABLE
        // would make that open fail.
        old.setVersion(1);
        old.close();

        database = open();
        assertEquals("[3]", database.getFavoriteDao().getFavoriteIds());
        database.getHistoryDao().insert(new HistoryItem("3", 0, 1L, null, null));
        assertEquals("3", database.getHistoryDao().getAll()[0].getMusicId());
        assertEquals(2, database.getOpenHelper().getWritableDatabase().getVersion());
    }
}
