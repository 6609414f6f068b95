/*
 * Holds the constants that name the call-log table and its columns, and the integer codes stored
 * in its call-type column.
 */
package com.app.rflSmart;

import android.provider.BaseColumns;

/**
 * This class defines the database contract to persist call logs.
 */
public final class DialerContract {
    /**
     * The four codes, 0 to 3, go into the call_type column.
     */
    public static final int CALL_TYPE_OUTGOING = 0;
    public static final int CALL_TYPE_INCOMING = 1;
    public static final int CALL_TYPE_MISSED = 2;
    public static final int CALL_TYPE_DISCONNECTED = 3;

    public DialerContract() {}

    /* Inner class that defines the table contents */
    public static abstract class CallLogs implements BaseColumns {
        public static final String TABLE_NAME = "call_logs";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_DATE_TIME = "date_time";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_THUMBNAIL_URI = "thumbnail_uri";
        public static final String COLUMN_NAME_CALL_TYPE = "call_type";
    }
}
