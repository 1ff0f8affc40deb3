/*
 * Reads the external storage state and reports it as a new SdAvailability. MEDIA_MOUNTED sets both
 * flags, MEDIA_MOUNTED_READ_ONLY sets only available, and every other state sets neither.
 */
package com.obmero.prirono.jcb.helper;

import android.os.Environment;

import com.obmero.prirono.jcb.holder.SdAvailability;

public abstract class ExternalStorageHelper {

    public static SdAvailability checkSdAvailability() {
        SdAvailability sd = new SdAvailability();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            sd.writable = true;
            sd.available = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            sd.available = true;
            sd.writable = false;
        } else {
        	sd.writable = false;
            sd.available = false;
        }
        return sd;
    }

}
