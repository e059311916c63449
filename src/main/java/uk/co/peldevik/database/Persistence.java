package uk.co.peldevik.database;

import android.content.Context;

import androidx.room.Room;

/**
 * Holds the process's single AppDatabase, built on first use.
 */
public class Persistence {
    private static volatile AppDatabase database;

    /**
     * Returns the process-wide database, building it on the first call. The application context is
     * used, so the instance does not keep the calling activity or service alive.
     *
     * @param context any context of the app
     * @return the shared AppDatabase
     */
    public static AppDatabase getDatabase(Context context) {
        if (database == null) {
            synchronized (Persistence.class) {
                // Checked again under the lock, so two threads racing here build only one database.
                if (database == null) {
                    database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "gp-database.db").build();
                }
            }
        }
        return database;
    }
}
