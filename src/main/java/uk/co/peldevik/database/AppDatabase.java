/*
 * Room database with one entity table for push notification log entries, whose field types are
 * converted through RoomConverters; callers reach its rows through the DAO accessor, which Room
 * generates.
 */
package uk.co.peldevik.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntry;
import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntryDao;
import uk.co.peldevik.cordova.plugins.fcm.accountability.RoomConverters;

/**
 * Changing the entity's columns requires raising this version, or Room rejects the existing
 * on-device database when it is opened.
 */
@Database(entities = {PushNotificationLogEntry.class}, version = 1, exportSchema = false)
@TypeConverters(RoomConverters.class)
public abstract class AppDatabase extends RoomDatabase {
    public abstract PushNotificationLogEntryDao pushNotificationLogEntryDao();
}
