package com.talbemex.dms.internal;

import com.talbemex.dms.readers.DataDictionary;

/**
 * Told by ReaderNotify once a status notification has been delivered, with the dictionary it carried.
 */
public interface NotificationCompleteListener {
    void onStatusNotifyComplete(DataDictionary metadata);
}
