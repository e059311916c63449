package uk.co.peldevik.database;

import androidx.room.RoomDatabase;

import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntryDao;

/**
 * Room generates the concrete subclass, so this class and its DAO accessor must stay abstract.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * Room supplies the implementation of this accessor; callers get the DAO for push notification
     * log entries through it.
     */
    public abstract PushNotificationLogEntryDao pushNotificationLogEntryDao();
}
