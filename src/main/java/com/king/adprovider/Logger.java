/*
 * Static pass-throughs from four severity names to the Android log levels i, d, w and e, with tag
 * and message unchanged.
 */
package com.king.adprovider;

import android.util.Log;

/**
 * The ad providers' logger, writing to the Android log.
 */
public final class Logger
{
    private Logger()
    {
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void warning(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }
}
