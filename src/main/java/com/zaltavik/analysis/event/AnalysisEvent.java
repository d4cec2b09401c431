package com.zaltavik.analysis.event;

/**
 * One event as stored in EventTable2; value is the whole record that is uploaded.
 */
public class AnalysisEvent {
    public String key;
    public String value;
    public String msgKey;
    public int sendState;
    /**
     * A higher level is sent first, as EventLevel describes.
     */
    public int level;
    public long date;
}
