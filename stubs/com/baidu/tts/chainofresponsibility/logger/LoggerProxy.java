// Stand-in for the Baidu speech SDK's log switch (the SDK can't be had).
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

public class LoggerProxy {
    private static boolean printable;

    public static void printable(boolean on) {
        printable = on;
    }

    public static void d(String tag, String msg) {
        if (printable) Log.d(tag, msg);
    }
}
