package com.talbemex.dms.readers;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.ReaderNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCaptureReader extends BaseReader {

    // Reader notification objects
    protected ReaderNotify mDetector;
    /**
     * Plain list: the same listener can be added twice and is then notified twice; each remove
     * drops one occurrence.
     */
    private List<StatusListenerInterface> mStatusListenerInterface;

    /**
     *
     * @param symbologyMask The symbologies supported by this reader, expressed as a mask of all symbologies. See @link{BaseReader.buildSymbologyMask}
     * @param options The options passed in to use during the operation of the reader.
     * @throws ReaderException
     */
    public BaseCaptureReader(int symbologyMask, @Nullable ReaderOptions options) throws ReaderException {
        super(symbologyMask, options);
        mStatusListenerInterface = new ArrayList<>();
        mDetector = new ReaderNotify(this);
    }

    /**
     * Releases resources associated with this reader.
     *
     * If this method is overriden, please be sure to call this super method as well.
     */
    @CallSuper
    public void release() {
        super.release();
    }
    /**
     * Add a new recipient for all data processed by this reader.
     *
     * @param listener A {@code StatusListenerInterface} that will receive all data processed by this reader.
     *
     */
    public void addStatusListener(@NonNull StatusListenerInterface listener) {
        mStatusListenerInterface.add(listener);
    }
    /**
     * Remove a recipient from receiving data processed by this reader.
     *
     * @param listener A {@code StatusListenerInterface} to remove.
     *
     */
    public void removeStatusListener(@NonNull StatusListenerInterface listener) {
        mStatusListenerInterface.remove(listener);
    }

    /**
     * Method that will deliver results to any listener for this reader.
     *
     * @param data The result of processing data via this reader.
     * @param isStreaming Whether listeners are notified of the image as well.
     *
     */
    protected void notifyListeners(DataDictionary data, boolean isStreaming) {

        // With no listeners nothing is copied.
        if (mStatusListenerInterface.size() != 0) {
            // One shallow copy, taken before the loop, is shared by every listener. Keys added to
            // or removed from data after this call do not reach them, but the value objects are
            // shared.
            DataDictionary copy = new DataDictionary(data);
            for (StatusListenerInterface listener : mStatusListenerInterface) {
                mDetector.notifyListener(listener, copy, isStreaming);
            }
        }
    }

    /**
     * Method that will process a list of decoded results and initiate delivery of results.
     *
     * @param resultList A {@code List<ReadResult>} of decoded results.
     */
    protected void notifyOfReadResults(List<ReadResult> resultList) {

        // A null list skips metrics but is still passed to the detector below.
        if (resultList != null) {
            for (ReadResult result : resultList) {
                // Metrics are reported for every result before any result is delivered.
                Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
            }
        }

        mDetector.notifyOfReadResults(resultList);
    }

    /**
     * Receive all read results and error notifications.
     */
   public abstract void onRead(List<ReadResult> resultList);
   public abstract void onError(ReaderError error);

   /**
     * Method to deliver an error condition.
     *
     * @param errorCode The error condition to deliver.
     */
    protected void notifyOfError(ReaderError errorCode) {
        mDetector.notifyOfError(errorCode);
    }
}
