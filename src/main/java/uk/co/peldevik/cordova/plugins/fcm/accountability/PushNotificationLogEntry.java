/*
 * Holds one row of the push_notification_log table: the server notification id, when it arrived,
 * and whether a notification was shown and a JavaScript event was sent. Room maps the public
 * fields to columns through the annotations, RoomConverters stores the date as epoch milliseconds,
 * and asJson turns a row into a compact JSON object.
 */
package uk.co.peldevik.cordova.plugins.fcm.accountability;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "push_notification_log")
public class PushNotificationLogEntry {

    public PushNotificationLogEntry(long serverNotificationId, Date dateReceived, boolean didDisplayNotification,
                                    boolean didSendJsEvent) {
        this.serverNotificationId = serverNotificationId;
        this.dateReceived = dateReceived;
        this.didDisplayNotification = didDisplayNotification;
        this.didSendJsEvent = didSendJsEvent;
    }

    /**
     * The server id is the primary key, so inserting a second entry with the same id fails under
     * the DAO's INSERT OR ABORT.
     */
    @PrimaryKey
    @ColumnInfo(name = "serverNotificationId")
    public long serverNotificationId;


    @ColumnInfo(name = "dateReceived")
    public Date dateReceived;


    @ColumnInfo(name = "didDisplayNotification")
    public boolean didDisplayNotification;

    @ColumnInfo(name = "didSendJsEvent")
    public boolean didSendJsEvent;

    /**
     * Keys are single letters, and d is whole seconds since the epoch with milliseconds truncated,
     * so 1500999 ms becomes 1500. A null dateReceived throws NullPointerException here.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", serverNotificationId);
        object.put("d", dateReceived.getTime() / 1000L);
        object.put("n", didDisplayNotification);
        object.put("j", didSendJsEvent);
        return object;
    }
}
