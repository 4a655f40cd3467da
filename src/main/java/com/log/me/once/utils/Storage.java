/*
 * Reads and writes string preferences, passing each value through Tools encryption. The key is
 * Storage.key followed by the "id" string from the device preferences, or nothing if that is
 * absent. Both methods build the key the same way, so a value is read with the key it was written
 * with only while that id stays the same.
 */
package com.log.me.once.utils;

import android.content.SharedPreferences;

import com.log.me.once.extension.Tools;

public class Storage {
    public static String key = "YOUR_STORAGE_KEY";
    
    public static void putString(String key, String value, SharedPreferences mSharedPreferences, SharedPreferences deviceSharedPreferences) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        
        try {
            
            String encryptedValue = Tools.encrypt(value, Storage.key + deviceSharedPreferences.getString("id", ""));
            editor.putString(key, encryptedValue);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Commits even when encryption threw; in that case nothing is put for this key.
        editor.commit();
    }
    
    public static String getString(String key, SharedPreferences mSharedPreferences, SharedPreferences deviceSharedPreferences) {
        String value = "";
        
        try {
            // Any exception from reading or decrypting is caught, and "" is returned.
            value = Tools.decrypt(mSharedPreferences.getString(key, ""), Storage.key + deviceSharedPreferences.getString("id", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return value;
    }
    
    String value;
}
