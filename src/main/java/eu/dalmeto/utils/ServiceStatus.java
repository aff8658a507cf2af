/*
 * Stores two flags, running and bound, in the private "serviceData" preferences file so they
 * survive process restarts; setContext must be called first, since every getter and setter uses
 * the static prefs and editor it creates.
 */
package eu.dalmeto.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ServiceStatus
{
    static Context context;
    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;

    public static void setContext(Context context) {
        ServiceStatus.context = context;
        prefs=ServiceStatus.context.getSharedPreferences("serviceData", Context.MODE_PRIVATE);
        editor=prefs.edit();
    }

    public static boolean isRunning() {
        // Reads false if the flag was never written.
        return prefs.getBoolean("running", false);
    }

    public static void isRunning(boolean running) {
         // commit writes synchronously, so a later read sees the new value.
         editor.putBoolean("running", running);
         editor.commit();
    }

    public static boolean isBound() {
        return prefs.getBoolean("bound", false);
    }

    public static void isBound(boolean bound) {
        editor.putBoolean("bound", bound);
        editor.commit();
    }

}
