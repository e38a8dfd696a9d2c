/*
 * Reads the device's total memory from the Linux proc filesystem, for PhoneCapability to report.
 */
package com.rentatix.aurasmasdk.http.util;

import com.rentatix.aurasmasdk.util.ALog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceProperties {

    private static final ALog LOG = new ALog("DeviceProperties");

    // Total RAM in MB, read from the first line of /proc/meminfo; -1 if it cannot be read.
    public static long measureRam() {
        BufferedReader reader = null;
        try {
            FileReader fstream = new FileReader("/proc/meminfo");
            reader = new BufferedReader(fstream, 8192);
            // The first line holds a label, the size and kB, so index 1 is the size; for example,
            // 3906250 kB gives 3814 MB after integer division by 1024.
            final String tokens[] = reader.readLine().split("\\s+");
            long lTotal = Long.valueOf(tokens[1]) / 1024;
            reader.close();
            return lTotal;
        } catch (Exception e) {
            // A missing file, a null first line or a non-numeric token all end up here and yield
            // -1.
            LOG.warn("Cannot get ram: ", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException e) {
                LOG.warn("Failed to close buffered reader: ", e);
            }
        }
        
        return -1;
    }

}
