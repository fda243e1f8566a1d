/*
 * Created once and shared by every ZipEntry time conversion, hence the locking around each use.
 */
package java.util.zip;

import java.util.Calendar;

/**
 * What the zip classes share: the calendar that ZipOutputStream packs entry
 * times with, locked by its user while it is set and read.
 */
interface ZipConstants
{
    Calendar cal_instance = Calendar.getInstance();
}
