/*
 * Defines the app's Room database at schema version 5 over five entity tables and hands out one
 * shared instance of it. Each DAO comes from that instance through its abstract getter, which Room
 * implements in generated code. The companion builds the instance on first access and registers
 * three migrations. Room chains these in version order, so a device on version 2 runs 2→3, then
 * 3→4, then 4→5 before the database opens. Each migration wraps its statements in its own
 * transaction, so a statement that throws rolls back that whole step.
 */
package com.selmevel.rainonleaves.database.RoomDatabase

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.selmevel.rainonleaves.MyApplication
import com.selmevel.rainonleaves.data.dao.CategoryDao
import com.selmevel.rainonleaves.data.dao.MeditationCategoryDao
import com.selmevel.rainonleaves.data.dao.MeditationDao
import com.selmevel.rainonleaves.data.dao.MusicDao
import com.selmevel.rainonleaves.data.dao.WallpaperDao
import com.selmevel.rainonleaves.database.EntityModels.Categories
import com.selmevel.rainonleaves.database.EntityModels.MeditationCategory
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers

/**
 * The entity list and version must agree with the migrations. Room compares the schema it finds
 * after migrating with these entities and refuses to open on a mismatch, and raising version needs
 * a Migration ending at the new number.
 */
@Database(
    entities = [
        Categories::class,
        Musics::class,
        Wallpapers::class,
        Meditations::class,
        MeditationCategory::class
    ],
    version = 5
)
abstract class RoomDbHelper : RoomDatabase() {
    abstract fun getMusicDao(): MusicDao
    abstract fun getCategoryDao(): CategoryDao
    abstract fun getMeditationDao(): MeditationDao
    abstract fun getWallpaperDao(): WallpaperDao
    abstract fun getMeditationCategoryDao(): MeditationCategoryDao

    companion object {
        /**
         * Stays uninitialized until the database getter first runs, then holds the instance that
         * every later caller gets.
         */
        private lateinit var singletonDb: RoomDbHelper
        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                try {
                    // NOT NULL needs the DEFAULT 0 here so that Musics rows already present get a
                    // value for the new column.
                    database.execSQL("Alter table Musics ADD COLUMN isRewarded INTEGER DEFAULT 0 NOT NULL")
                    // Only reached when execSQL does not throw; without it, endTransaction rolls
                    // the change back.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }

        }

        private val migration3To4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                try {
                    // Both tables gain status in one transaction: if the second ALTER throws, the
                    // first is undone as well.
                    database.execSQL("Alter table Categories ADD COLUMN status INTEGER DEFAULT 0 NOT NULL")
                    database.execSQL("Alter table Wallpapers ADD COLUMN status INTEGER DEFAULT 0 NOT NULL")
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }

        }


        private val migration4To5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                // Meditation_Categories is created first because Meditations declares a foreign
                // key to its pk_meditation_category_id. IF NOT EXISTS makes either statement do
                // nothing when its table is already present. Column names, types, NOT NULL and key
                // definitions have to match the MeditationCategory and Meditations entities for
                // Room's schema check to pass.
                try {
                    /*Create table Meditation Category*/
                    database.execSQL("CREATE TABLE IF NOT EXISTS `Meditation_Categories`(" +
                            "`pk_meditation_category_id`  TEXT NOT NULL , " +
                            "`position` INTEGER NOT NULL  DEFAULT 0, " +
                            "`time`  TEXT NOT NULL , " +
                            "`status` INTEGER NOT NULL  DEFAULT 0, " +
                            "`name`  TEXT NOT NULL  ," +
                            "`background_image_xxxhdpi`  TEXT NOT NULL , " +
                            "`background_image_xxhdpi`  TEXT NOT NULL  , " +
                            "`background_image_xhdpi`  TEXT NOT NULL  , " +
                            "`background_image_hdpi`  TEXT NOT NULL , " +
                            "PRIMARY KEY (`pk_meditation_category_id`))"
                    )

                    /*Create table Meditations*/
                    database.execSQL("CREATE TABLE IF NOT EXISTS `Meditations`(" +
                            "`pk_meditation_id`   TEXT NOT NULL, " +
                            " `fk_meditation_category_id`   TEXT NOT NULL, " +
                            "`categoryName`   TEXT NOT NULL, " +
                            "`name`   TEXT NOT NULL, " +
                            "`position` INTEGER NOT NULL , " +
                            "`price` FLOAT NOT NULL , " +
                            "`soundUrlOgg`   TEXT NOT NULL, " +
                            "`status` INTEGER NOT NULL , " +
                            "`time`   TEXT NOT NULL, " +
                            "`type`   TEXT NOT NULL, " +
                            "`wallpaperUrlxxxhdpi`   TEXT NOT NULL, " +
                            "`wallpaperUrlxxhdpi`   TEXT NOT NULL, " +
                            "`wallpaperUrlxhdpi`   TEXT NOT NULL, " +
                            "`wallpaperUrlhdpi`  TEXT NOT NULL, " +
                            "`isPlaying` INTEGER NOT NULL DEFAULT 0," +
                            "`isRewarded` INTEGER NOT NULL DEFAULT 0," +
                            "`isSelected`  INTEGER NOT NULL DEFAULT 0," +
                            "`localPathMeditationWallpaper`  TEXT NOT NULL," +
                            "`localPathMeditation`  TEXT NOT NULL," +
                            "`progress`  INTEGER NOT NULL," +
                            "`isBuffering`  INTEGER NOT NULL, " +
                            "PRIMARY KEY (`pk_meditation_id`), " +
                            "FOREIGN KEY(`fk_meditation_category_id`) " +
                            "REFERENCES `Meditation_Categories`(`pk_meditation_category_id`) " +
                            "ON UPDATE NO ACTION " +
                            "ON DELETE NO ACTION " +
                            ")"
                    )

                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }

        }

        /**
         * The first call builds the database and caches it in singletonDb; every later call
         * returns that cached instance. MyApplication.context must be set before the first call,
         * since the !! throws otherwise.
         */
        val database: RoomDbHelper
            get() {
                if (::singletonDb.isInitialized) {
                    return singletonDb
                }
                val builder =
                    Room.databaseBuilder(MyApplication.context!!, RoomDbHelper::class.java, "ROL_DATABASE")
                // Lets DAO calls run on the main thread; without it Room throws when a query is
                // made there.
                builder.allowMainThreadQueries()
                builder.addMigrations(
                    migration2To3,
                    migration3To4,
                    migration4To5
                )

                // build() only prepares the database; the file is opened and pending migrations
                // run on its first use.
                singletonDb = builder.build()
                return singletonDb
            }
    }
}
