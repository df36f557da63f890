/*
 * Thin wrappers over android.util.Log that prefix every message with "applog->" so app output can
 * be filtered; tags pass through unchanged.
 */
package com.velsalio.ecardkeyb.libs;

import android.util.Log;

public class xLog {
    public static void i(String tag,String msg){
        Log.i(tag, "applog->"+msg);
    }

    public static void d(String tag,String msg){
        Log.d(tag, "applog->"+msg);
    }

    public static void e(String tag,String msg){
        Log.e(tag, "applog->"+msg);
    }

    public static void v(String tag,String msg){
        Log.v(tag, "applog->"+msg);
    }
}
