/*
 * Holds the string names that AlarmReceiver, BootCompletedIntentReceiver and
 * NotificationHandlerActivity share. They serve as keys for alarm fields in intent extras and in
 * stored JSON records, as a key naming the main activity class, and as names for the stored lists
 * of pending and consumed alarms.
 */
package mivalia.digital.notification.NotificationPlugin;

public class Keys {
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String BODY = "body";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	/**
	 * The receivers read and write this value as a UTC timestamp of the form
	 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
	 */
	public static final String DATE = "date";
    public static final String AT = "at";
    /**
     * Interval in seconds; the receivers multiply it by 1000 to get milliseconds.
     */
    public static final String REPEAT_INTERVAL = "repeatInterval";
	public static final String REPEAT_NUMBER_OF_TIMES = "repeatNrOfTimes";
	public static final String NO_BADGE = "noBadge";
	public static final String FORCE_BADGE = "forceBadge";
	public static final String SOUND = "sound";
	public static final String IGNORE_PENDING = "ignorePending";
	public static final String ANDROID_CHANNEL_ID = "android_channel_id";
	public static final String COLD_START = "coldstart";
	public static final String SELECTED = "selected";
	public static final String DATA = "data";
	public static final String BADGE_NUMBER = "badgeNumber";
	public static final String NOTIFICATION_LIST = "notificationList";

	public static final String MAIN_ACTIVITY_CLASS = "MAIN_ACTIVITY_CLASS";

	public static final String ALARMS_FILENAME = "ALARM_LIST";
	public static final String CONSUMED_ALARMS_FILENAME = "CONSUMED_ALARM_LIST";
}
