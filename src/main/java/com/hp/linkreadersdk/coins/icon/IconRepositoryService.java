/*
 * Loads the remote icon repository on first use and answers id lookups from an in-memory copy.
 * When nothing is cached, getIconById starts retrieveIconRepository and blocks on the returned
 * task. The anonymous handler parses the JSON body into iconRepository, tags it with the response
 * ETag and records the outcome in the newest SetupInfo row. When the cached copy lacks an id, a
 * HEAD request compares ETags to choose between refetching and failing. The iconRepository and
 * retrieveRepositoryTask fields are shared by these paths.
 */
package com.hp.linkreadersdk.coins.icon;

import android.os.AsyncTask;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.hp.linkreadersdk.api.LinkHttpCalls;
import com.hp.linkreadersdk.api.LinkHttpResponse;
import com.hp.linkreadersdk.api.linkApiCalls.handlers.HttpResponseHandler;
import com.hp.linkreadersdk.holders.RefreshExecutorHolder;
import com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder;
import com.hp.linkreadersdk.scan.SetupInfo;
import com.hp.linkreadersdk.widget.Timer;

import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

public class IconRepositoryService {
    private static final int RETRIEVE_ICON_REPOSITORY_TASK_DELAY_MILLIS = 5000;

    public static final String URL = "https://icons.example/icons";
    /**
     * The same header name tags a fetched repository and is read in the HEAD check, so the stored
     * and remote values compare like for like.
     */
    public static final String ETAG_HEADER = "ETag";
    protected static String EMPTY_RESPONSE = "empty response";
    private static int NUMBER_OF_RETRIES = 3;
    private static int COUNT_NUMBER_OF_RETRIES = 0;

    private IconRepository iconRepository;
    private AsyncTask<Void, Void, LinkHttpResponse> retrieveRepositoryTask;
    private RefreshExecutorHolder refreshExecutorHolder;
    Timer timer= new Timer();
    private RetrieveIconExecutorHolder retrieveIconExecutorHolder;

    @Inject
    public IconRepositoryService(RetrieveIconExecutorHolder retrieveIconExecutorHolder, RefreshExecutorHolder refreshExecutorHolder) {
        this.retrieveIconExecutorHolder = retrieveIconExecutorHolder;
        this.refreshExecutorHolder = refreshExecutorHolder;
    }

    /**
     * Blocks the calling thread on network calls. Returns null when no repository could be loaded.
     * Throws IllegalStateException when the id is absent and the remote copy is unchanged.
     */
    public Icon getIconById(final String iconId) {
        try {
            if (iconRepository == null) {
                fetchIconRepository();
            } else if (!iconRepository.hasId(iconId)) {
                // HEAD request on the refresh executor; get blocks until it completes and reports
                // a failure as ExecutionException, which is caught below.
                final LinkHttpResponse linkHttpResponse = LinkHttpCalls.headIcons(null, refreshExecutorHolder).get();
                final String remoteEtag = linkHttpResponse.getHeaderField(ETAG_HEADER);
                // A differing ETag drops the cache and retries once. The retry takes the null branch,
                // which does not check hasId again, so recursion stops there.
                if (!remoteEtag.equals(iconRepository.getEtag())) {
                    iconRepository = null;
                    return getIconById(iconId);
                } else {
                    // The remote copy is unchanged, so the id does not exist there either.
                    throwIllegalStateException(null, "Unexistent ID on icon repository: " + iconId);
                }
            }
        } catch (InterruptedException e) {
            // Waits on both the HEAD request and the repository task surface here, and the
            // original exception becomes the cause.
            throwIllegalStateException(e, "Error retrieving icon repository");
        } catch (ExecutionException e) {
            throwIllegalStateException(e, "Error retrieving icon repository");
        }

        // Null when fetchIconRepository skipped the fetch because an earlier task was still
        // running, or when the fetch ended without a parsed repository.
        return iconRepository == null ? null : iconRepository.getIconById(iconId);
    }

    /**
     * Allows at most one retrieval at a time. If a task is pending or running, this returns at
     * once without waiting; otherwise it starts a new task and blocks until that task finishes.
     */
    private void fetchIconRepository() throws ExecutionException, InterruptedException {
        if (shouldStartRetrieveTask()) {
            retrieveIconRepository();
            if (retrieveRepositoryTask != null) {
                retrieveRepositoryTask.get();
            }
        }
    }

    /**
     * Always throws, but the compiler cannot see that, so callers still fall through syntactically
     * to getIconById's final return. initCause accepts the null cause passed for the missing-id
     * case.
     */
    private void throwIllegalStateException(final Exception e, final String msg) {
        IllegalStateException e1 = new IllegalStateException(msg);
        e1.initCause(e);
        throw e1;
    }

    private boolean shouldStartRetrieveTask() {
        // FINISHED covers success and failure alike, so a failed fetch is retried on the next
        // lookup that finds no cache.
        return retrieveRepositoryTask == null || AsyncTask.Status.FINISHED.equals(retrieveRepositoryTask.getStatus());
    }

    public void retrieveIconRepository() {
        try {
            // The task is stored so later calls can check its status and wait on it.
            retrieveRepositoryTask = LinkHttpCalls.getIcons(
                    new HttpResponseHandler() {

                        @Override
                        public void onSuccess(final LinkHttpResponse response) {
                            // Gson returns null for an empty body, and that case goes to the else
                            // branch.
                            iconRepository = new Gson().fromJson(response.getBody(), IconRepository.class);
                            if (iconRepository != null) {
                                iconRepository.setEtag(response.getHeaderField(ETAG_HEADER));
                                // On success, records the shared timer's interval and the
                                // repository version, with no error text.
                                saveIconRepositoryInfo(timer.getIntervalInNano(),iconRepository.getVersion(),new String());
                            } else {
                                saveIconRepositoryInfo(0, 0, EMPTY_RESPONSE);
                            }
                        }


                        @Override
                        public void onResponseCode(final int responseCode) {
                            // Non-success status codes are recorded the same way as an unparseable
                            // body, and iconRepository keeps its previous value.
                            saveIconRepositoryInfo(0, 0, EMPTY_RESPONSE);

                        }

                        @Override
                        public void onException(final Exception exception) {
                            saveIconRepositoryInfo(0, 0, EMPTY_RESPONSE);

                        }

                        private void saveIconRepositoryInfo(long requestTime, int repositoryVersion, String error) {
                            // Updates the row with the highest id and creates one only when the
                            // table is empty, so each fetch overwrites the previous outcome
                            // instead of adding a row.
                            SetupInfo setupInfo = new Select().from(SetupInfo.class).orderBy("id DESC").executeSingle();
                            if (setupInfo == null) {
                                setupInfo = new SetupInfo();
                            }
                            setupInfo.setError(error);
                            setupInfo.setRequestTime(requestTime);
                            setupInfo.setRepositoryVersion(repositoryVersion);
                            setupInfo.save();

                        }
                    }, retrieveIconExecutorHolder);
        } catch (Exception e) {
            // A failure while starting the request is only printed; retrieveRepositoryTask then
            // keeps its previous value, and get on a finished task returns immediately.
            e.printStackTrace();
        }
    }
}
