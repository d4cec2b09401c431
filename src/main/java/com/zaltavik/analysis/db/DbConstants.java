/*
 * Holds table names, the SQL that creates the event table and its temp copy, and numeric limits;
 * BatchRequest reads MAX_MESSAGE_COUNT, MAX_PAYLOAD_SMALL and MAX_PAYLOAD_LARGE to size each
 * upload part.
 */
package com.zaltavik.analysis.db;

/**
 * Shared limits and table definitions.
 */
public class DbConstants {
    public static final String EVENT_TABLE = "EventTable2";
    public static final String EVENT_TEMP_TABLE = "EventTable2_Temp";
    public static final int DB_VERSION = 4;
    public static final int DEFAULT_CAPACITY = 16;
    public static final String CREATE_EVENT_TABLE_SQL = "CREATE TABLE if NOT EXISTS EventTable2 ( ID INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, failtime INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)";
    /**
     * Unlike the main table, the temp table has no autoincrement ID or failtime column and keeps a
     * dataid column instead.
     */
    public static final String CREATE_EVENT_TEMP_TABLE_SQL = "CREATE TABLE if NOT EXISTS EventTable2_Temp ( dataid INTEGER DEFAULT 0, date INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)";
    public static final int MAX_RETRY_COUNT = 10;
    public static final String COUNT_QUERY_PREFIX = "SELECT count(*) FROM ";
    public static final String CHANNEL_TABLE_NAME = "channelTable";
    public static final int DEFAULT_ROW_LIMIT = 16;
    public static final int SOCKET_TIMEOUT_MS = 6000;
    public static final boolean debugEnabled = false;
    public static final int BATCH_SIZE_LIMIT = 200;
    /**
     * Number of messages in a part that may fill up to MAX_PAYLOAD_LARGE characters before the
     * smaller limit applies.
     */
    public static final int MAX_MESSAGE_COUNT = 100;
    public static final int MAX_GROUP_SIZE = 50;
    public static final int MAX_PAYLOAD_SMALL = 16384;
    public static final int MAX_PAYLOAD_LARGE = 49152;
    public static final int MAX_SEND_ATTEMPTS = 3;
}
