package com.talbemex.dms.imported.utils;

import android.content.Context;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.ReaderOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The reader options the Manager acts on. A camera settings KB given in the options is used as is; otherwise the KB
 * is the one last downloaded into the app's "camerasettings" folder.
 */
public class ManagerOptions {
    public static final String CameraKB = "CameraKB";
    public static final String DisableCheckIn = "DisableCheckIn";
    public static final String LogSchedulerData = "LogSchedulerData";

    private static final String KB_File = "CameraSettingsKB_Android.json";

    private String mCameraKbJson = null;
    private boolean mDisableCheckIn = false;
    private boolean mLogSchedulerData = false;

    public void parseOptions(ReaderOptions options) {
        mCameraKbJson = options.getValue(CameraKB);
        mDisableCheckIn = "1".equals(options.getValue(DisableCheckIn));
        mLogSchedulerData = "1".equals(options.getValue(LogSchedulerData));
    }

    public boolean isCameraKbLocal() {
        return mCameraKbJson != null;
    }

    /**
     * @return The KB's JSON, or null when none was given and none has been downloaded.
     */
    public String getCameraKbJson() {
        if (mCameraKbJson != null)
            return mCameraKbJson;
        File file = new File(SdkInitProvider.getAppContext().getDir("camerasettings", Context.MODE_PRIVATE), KB_File);
        if (!file.exists())
            return null;
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            int count;
            while (read < data.length && (count = in.read(data, read, data.length - read)) > 0)
                read += count;
            return new String(data, 0, read, Charset.forName("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isDisableCheckIn() {
        return mDisableCheckIn;
    }

    public boolean isLogSchedulerDataEnabled() {
        return mLogSchedulerData;
    }
}
