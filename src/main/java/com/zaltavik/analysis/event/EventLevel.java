package com.zaltavik.analysis.event;

/**
 * Priority written into EventTable2's level column; higher levels are sent first.
 */
public class EventLevel {
    public static final int ALYEventLevel_High_Priority = 5;
}
