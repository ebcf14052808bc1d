/*
 * Checks RoomDbHelper's database against SQLite files built by hand. A fresh install must reach
 * version 5 with all five tables and DAOs, files at versions 2 and 4 must migrate and keep their
 * rows, and a version-1 file must be refused. Before each test, the helper's static singletonDb is
 * cleared through reflection and ROL_DATABASE is deleted, so no database carries over between
 * tests. Old files are written with plain SQLiteDatabase, and the Room database is then opened,
 * which upgrades them according to their stored version.
 */
package com.selmevel.rainonleaves.database.RoomDatabase

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomDbHelperTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The schema before migration2To3 added isRewarded and migration3To4 added the status columns;
     * the version-4 test adds those columns itself.
     */
    private val version2Tables = listOf(
        "CREATE TABLE Categories (id TEXT NOT NULL, PRIMARY KEY(id))",
        "CREATE TABLE Musics (id TEXT NOT NULL, name TEXT NOT NULL, categoryId TEXT, PRIMARY KEY(id))",
        "CREATE TABLE Wallpapers (id TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, localPathWallpaper TEXT, " +
            "wallpaperUrlxxxhdpi TEXT NOT NULL, wallpaperUrlxxhdpi TEXT NOT NULL, wallpaperUrlxhdpi TEXT NOT NULL, " +
            "wallpaperUrlhdpi TEXT NOT NULL, PRIMARY KEY(id))"
    )

    /**
     * RoomDbHelper keeps its instance for the JVM's life, while each test has a new Application
     * and files: drop the instance so that this test builds its own.
     */
    @Before
    fun forgetDatabase() {
        // get(null) and set(null, null) work only because the field is static; the old instance is
        // closed before its file is deleted.
        val field = RoomDbHelper::class.java.getDeclaredField("singletonDb").apply { isAccessible = true }
        (field.get(null) as RoomDbHelper?)?.close()
        field.set(null, null)
        // deleteDatabase also removes the journal files, so each test starts with no file unless
        // it writes one.
        context.deleteDatabase("ROL_DATABASE")
    }

    @Test
    fun freshInstallBuildsVersion5() {
        // With no old file after the reset, this first read creates the database.
        val database = RoomDbHelper.database
        val sqlite = database.openHelper.writableDatabase

        // Room creates a new file directly at the current version, so 5 here comes from creation,
        // not from migrations.
        assertEquals(5, sqlite.version)
        // sqlite_master also lists room_master_table and android_metadata, so the check uses
        // containsAll rather than equality.
        val tables = sqlite.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }
        assertTrue(tables.containsAll(listOf("Categories", "Musics", "Wallpapers", "Meditations", "Meditation_Categories")))
        // A second read returning the same object shows that the helper caches its instance.
        assertSame(database, RoomDbHelper.database)
        assertNotNull(database.getMusicDao())
        assertNotNull(database.getCategoryDao())
        assertNotNull(database.getMeditationDao())
        assertNotNull(database.getWallpaperDao())
        assertNotNull(database.getMeditationCategoryDao())
    }

    @Test
    fun version2FileMigratesTo5KeepingRows() {
        // A version-2 file must pass through every step from 2 to 5 in a single open.
        writeOldFile(2, version2Tables)
        assertUpgraded()
    }

    @Test
    fun version4FileMigratesTo5() {
        // The three later columns are added by hand so that the file truly matches version 4 and
        // only the step to 5 runs on open.
        writeOldFile(
            4, version2Tables + listOf(
                "ALTER TABLE Musics ADD COLUMN isRewarded INTEGER DEFAULT 0 NOT NULL",
                "ALTER TABLE Categories ADD COLUMN status INTEGER DEFAULT 0 NOT NULL",
                "ALTER TABLE Wallpapers ADD COLUMN status INTEGER DEFAULT 0 NOT NULL"
            )
        )
        assertUpgraded()
    }

    @Test
    fun version1FileIsRefused() {
        writeOldFile(1, version2Tables)
        // No migration starts at version 1, and opening throws IllegalStateException instead of
        // recreating the file.
        assertThrows(IllegalStateException::class.java) { RoomDbHelper.database.openHelper.writableDatabase }
    }

    /**
     * Writes the given schema and three linked rows into the file that RoomDbHelper opens, and
     * stamps the version last so that opening sees an old file.
     */
    private fun writeOldFile(version: Int, schema: List<String>) {
        // mkdirs creates the databases folder, which openOrCreateDatabase needs to exist.
        val file = context.getDatabasePath("ROL_DATABASE").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            schema.forEach(db::execSQL)
            // The inserts fill only columns that existed at version 2, so the later checks read
            // whatever the migrations gave the added columns.
            db.execSQL("INSERT INTO Categories (id) VALUES (?)", arrayOf("calm"))
            db.execSQL("INSERT INTO Musics (id, name, categoryId) VALUES (?, ?, ?)", arrayOf("rain", "Rain", "calm"))
            db.execSQL(
                "INSERT INTO Wallpapers (id, name, type, wallpaperUrlxxxhdpi, wallpaperUrlxxhdpi, wallpaperUrlxhdpi, " +
                    "wallpaperUrlhdpi) VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf("leaves", "Leaves", "REMOTE", "u4", "u3", "u2", "u1")
            )
            // db.version sets SQLite's user_version, the number Room reads to decide which
            // migrations to run.
            db.version = version
        }
    }

    /**
     * Opens the file through Room, checks that the old rows kept their values and the added
     * columns read 0, then checks that the new meditation tables accept linked rows.
     */
    private fun assertUpgraded() {
        val sqlite = RoomDbHelper.database.openHelper.writableDatabase
        assertEquals(5, sqlite.version)
        sqlite.query(
            "SELECT m.name, m.isRewarded, c.status, w.name, w.status FROM Musics m, Categories c, Wallpapers w " +
                "WHERE m.id = ? AND c.id = ? AND w.id = ?", arrayOf("rain", "calm", "leaves")
        ).use { row ->
            assertTrue(row.moveToFirst())
            // getString on an integer column gives "0", so isRewarded, Categories.status and
            // Wallpapers.status all came in as 0.
            assertEquals(listOf("Rain", "0", "0", "Leaves", "0"), (0..4).map { row.getString(it) })
        }

        // The category goes in first so that the meditation's foreign key has a parent row to
        // name.
        sqlite.insertRow("Meditation_Categories", "pk_meditation_category_id" to "sleep")
        sqlite.insertRow("Meditations", "pk_meditation_id" to "night", "fk_meditation_category_id" to "sleep")
        // The join returns "sleep" only if the meditation row stored that category key and both
        // tables have the columns used here.
        sqlite.query(
            "SELECT c.pk_meditation_category_id FROM Meditations m JOIN Meditation_Categories c " +
                "ON m.fk_meditation_category_id = c.pk_meditation_category_id WHERE m.pk_meditation_id = ?", arrayOf("night")
        ).use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("sleep", row.getString(0))
        }
    }

    /**
     * Inserts a row with every column filled, 0 for a number and the column's name for a text,
     * except those given.
     */
    private fun SupportSQLiteDatabase.insertRow(table: String, vararg given: Pair<String, String>) {
        val values = ContentValues()
        query("PRAGMA table_info(`$table`)").use { column ->
            while (column.moveToNext()) {
                // In table_info, column 1 is the name and column 2 the declared type. A TEXT
                // column gets its own name as its value, and any other column gets "0":
                // soundUrlOgg gets "soundUrlOgg", price gets "0".
                values.put(column.getString(1), if (column.getString(2) == "TEXT") column.getString(1) else "0")
            }
        }
        // The given pairs overwrite the filled values, so key columns get the chosen ids.
        given.forEach { (column, value) -> values.put(column, value) }
        // CONFLICT_ABORT makes a constraint breach throw, which fails the test.
        insert(table, SQLiteDatabase.CONFLICT_ABORT, values)
    }
}
