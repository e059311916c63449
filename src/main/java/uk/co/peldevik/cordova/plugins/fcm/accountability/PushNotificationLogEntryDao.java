/*
 * Declares the Room operations on push_notification_log: a bulk insert, a delete by primary key,
 * and a select and a purge of entries whose dateReceived is strictly earlier than a given date.
 */
package uk.co.peldevik.cordova.plugins.fcm.accountability;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

@Dao
public interface PushNotificationLogEntryDao {


    @Insert
    void insertAll(PushNotificationLogEntry... pushNotificationLogEntries);

    @Delete
    void delete(PushNotificationLogEntry pushNotificationLogEntry);

    /**
     * The comparison is strict, so an entry stamped exactly at date is kept.
     */
    @Query("DELETE FROM push_notification_log WHERE dateReceived < :date")
    void deleteEntriesBeforeDate(Date date);

    @Query("SELECT * FROM push_notification_log WHERE dateReceived < :date")
    List<PushNotificationLogEntry> getEntriesBeforeDate(Date date);
}
