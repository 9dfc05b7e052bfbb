/*
 * Applies activity transition animations by calling Activity.overridePendingTransition through
 * reflection. A static initializer looks the method up once. The entry and exit helpers then
 * invoke it on the given activity with their own pair of animation resources, and silently do
 * nothing if the lookup failed.
 */
package com.lanleto.tms;

import android.app.Activity;

import java.lang.reflect.Method;

public class Helper {
    private static Method reflectOverridePendingTransition;
    static {
        try {
            reflectOverridePendingTransition=Activity.class
                    .getMethod("overridePendingTransition", int.class, int.class);
        }
        catch (Exception e) {
            // A null here makes both helpers skip the call instead of failing.
            reflectOverridePendingTransition=null;
            e.printStackTrace();
        }
    }

    public static void callOverridePendingTransitionForEntry(Activity activity)
    {
        if (reflectOverridePendingTransition!=null) {
            try {
                // Any exception from the invocation is swallowed, so the transition is simply not
                // applied.
                reflectOverridePendingTransition.invoke(activity, R.anim.animation_enter,
                        R.anim.animation_leave);
            }
            catch (Exception e) {
            }
        }
    }
    public static void callOverridePendingTransitionForExit(Activity activity)
    {
        if (reflectOverridePendingTransition!=null) {
            try {
                reflectOverridePendingTransition.invoke(activity, R.anim.animation_enter_2,
                        R.anim.animation_leave_2);
            }
            catch (Exception e) {
            }
        }
    }
}
