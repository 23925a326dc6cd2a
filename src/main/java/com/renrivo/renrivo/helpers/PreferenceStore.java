/*
 * Static accessors over the app's default SharedPreferences for the login key, the server address
 * and id, and a first-run marker. Every getter returns "" when its key is absent, and every setter
 * writes with commit(), which blocks until the value is saved.
 */
package com.renrivo.renrivo.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    public static String getPrivateKeyLogon(Context context) {
        return getPreferences(context).getString("private_key_logon", "");
    }

    public static void setPrivateKeyLogon(Context context, String key){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("private_key_logon", key);
        editor.commit();
    }

    public static String getServerAddress(Context context) {
        // This getter and setServerAddress must use the same key string, "server_adress", or saved
        // addresses stop being found.
        return getPreferences(context).getString("server_adress", "");
    }

    public static void setServerId(Context context, String id){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("server_id", id);
        editor.commit();
    }

    public static String getServerId(Context context) {
        return getPreferences(context).getString("server_id", "");
    }

    public static void setServerAddress(Context context, String address){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("server_adress", address);
        editor.commit();
    }

    /**
     * Stored as a string, so a device that never called setFirstRun gets "".
     */
    public static String getFirstRun(Context context) {
        return getPreferences(context).getString("first_run", "");
    }

    public static void setFirstRun(Context context, String value){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("first_run", value);
        editor.commit();
    }

    private static SharedPreferences getPreferences( Context context ) {
        // Every accessor goes through this, so any Context of the app reads and writes the same
        // preference file.
        return PreferenceManager.getDefaultSharedPreferences( context );
    }
}
