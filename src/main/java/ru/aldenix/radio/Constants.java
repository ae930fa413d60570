package ru.aldenix.radio;

/**
 * Holds app-wide static values. FIRST_RUN_TIME is rewritten at every MainActivity start.
 */
public class Constants {
    /**
     * Time of the app's first run, kept in the MainUtil.PREF_FIRST_RUN_TIME preference and loaded
     * by MainActivity at start.
     */
    public static long FIRST_RUN_TIME = 0;
}
