package com.lanretix.cbeditor;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * Back end for storing/retrieving preference options.
 * 
 */
public class Prefs {

    /** Preferences node. */
    private static Preferences s_prefs;

    /** Preference entry keys. */
    private static final String KEY_USER_NAME = "UserName";
    private static final String KEY_REG_CODE = "RegCode2";
    private static final String KEY_PRECISION = "Precision";
    private static final String KEY_BASE = "Base";
    private static final String KEY_CHOOSER_DIR = "ChooserDir";
    private static final String KEY_RECENT_FILE = "RecentFile2";

    /**
     * Initialize the Preference storage.
     */
    public static void init() {

        try {
            // If the Preferences class cannot be loaded, storage is disabled.
            Class.forName("java.util.prefs.Preferences");
        }
        catch (ClassNotFoundException exc) {  //  Class does not exist.
            s_prefs = null;
            return;
        }
        catch (Exception exc) {
            s_prefs = null;
            return;
        }

        //  Attempt obtaining the user preferences node.
        try {
            s_prefs = Preferences.userNodeForPackage(Prefs.class);
        }
        catch (Exception exc) {
            s_prefs = null;
        }
    }

    /**
     *  Constructor Should not be called.
     */
    private Prefs() {
    }

    /**
     * Return an <code>int</code> preference value for the given key, or a supplied default value if
     * the given key does not exist.
     */
    public static int getInt(String key, int def) {
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(key,
                Integer.toString(def) ));
    }

    /**
     * Return a <code>String</code> preference value for the given key, or a supplied default value
     * if the given key does not exist.
     */
    public static String getString(String key, String def) {
        // While s_prefs is null, whether before init() or after it failed, getters return the
        // default and setters do nothing.
        if (s_prefs == null) return def;
        else return s_prefs.get(key, def);
    }

    /**
     * Set the preference value for the given key.
     */
    public static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    /**
     * Set the preference value for the given key.
     */
    public static void setString(String key, String value) {
        if (s_prefs != null) s_prefs.put(key, value);
    }

    /**
     * Returns the user registration code that was loaded.
     */
    public static String getRegCode() {
        return getString(KEY_REG_CODE, "");
    }

    /**
     * Get the directory that the open file dialog will open to.
     */
    public static String getChooserDir() {
        // The default "./" is resolved against the process working directory.
        return getString(KEY_CHOOSER_DIR, "./");
    }

    /**
     * Returns the user's name
     */
    public static String getUserName() {
        return getString(KEY_USER_NAME, "");
    }

    /**
     * Set the user name.
     */
    public static void setUserName(String name) {
        setString(KEY_USER_NAME, name);
    }

    /**
     * Set the registration code.
     */
    public static void setRegCode(String code) {
        setString(KEY_REG_CODE, code);
    }

    /**
     * Set the directory that the open file dialog will open to.
     */
    public static void setChooserDir(String path) {
        setString(KEY_CHOOSER_DIR, path);
    }

    /**
     * Set the floating point precision.
     */
    public static void setPrecision(int value) {
        setInt(KEY_PRECISION, value);
    }

    /**
     * Get the floating point precision.
     */
    public static int getPrecision() {
        return getInt(KEY_PRECISION, 10);
    }

    /**
     * Add the file to the list of recent files.
     */
    public static void addToRecent(File file) {

        //  Seek an empty spot in the recent file list.
        int x = 1;
        while (true) {
            // Keys are the base name plus a 1-based index, so the first slot is "RecentFile21",
            // the second "RecentFile22", and so on.
            String key = KEY_RECENT_FILE + Integer.toString(x);
            String ivalue = getString(key, "");

            // An empty value marks the end of the list. A new path goes into the first empty slot,
            // and the list has no upper limit.
            if (ivalue.isEmpty()) {
                System.out.println(String.format("key = %s", key));
                System.out.println(String.format("Saving file %d to %s", x, file.getPath()));
                setString(key, file.getPath());
                break;
            }
            else if (ivalue.equals(file.getPath()))
                //  Exit the loop if the file is already in the recent list.
                break;
            else
                x++;
        }
    }

    /**
     * Returns an array containing the files in the Recent Files list.
     */
    public static String[] getRecentFiles() {

        //  Locate the end of the recent file list.
        int x = 1;
        while (true) {
            String key = KEY_RECENT_FILE + Integer.toString(x);
            String ivalue = getString(key, "");

            // The count stops at the first empty slot, so any entries after a gap are not
            // returned. With no entries, a zero-length array is returned.
            if (ivalue.isEmpty())
                break;
            else
                x++;
        }

        //  Based on the number of entries, create an array to return.
        int num_entries = x - 1;
        System.out.println(String.format("recent file count = %d", num_entries));

        //  Create the array.
        String[] return_array = new String[num_entries];
        //  Fill the array.
        for (int y = 1; y <= num_entries; y++) {
            String key = KEY_RECENT_FILE + Integer.toString(y);
            return_array[y - 1] = getString(key, "");
        }

        return return_array;
    }

    /**
     * Removes all recent files from Preferences storage.
     */
    public static void clearRecent() {
        int x = 1;
        while (true) {
            String key = KEY_RECENT_FILE + Integer.toString(x);
            String ivalue = getString(key, "");

            if (ivalue.isEmpty())
                break;
            else
                setString(key, "");
            x++;
        }
    }
}
