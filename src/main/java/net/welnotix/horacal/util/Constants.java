package net.welnotix.horacal.util;

/**
 * Texts indexed by Calendar.AM_PM (AM is 0, PM is 1).
 */
public class Constants {

    public static final String[] AM_PM_MARKERS = { "AM", "PM" };

    public static final String[] AM_PM_SUFFIXES = { "am", "pm" };
}
