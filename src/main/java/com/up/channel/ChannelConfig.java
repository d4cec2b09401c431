package com.up.channel;

/**
 * Reporting is on unless this is set false before startSession reads it.
 */
public class ChannelConfig {
    /** Whether the core analytics uploads; handed to its startSession. */
    public static boolean reportEnabled = true;
}
