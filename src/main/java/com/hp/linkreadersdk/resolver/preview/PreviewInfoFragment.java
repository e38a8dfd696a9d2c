/*
 * Shows a tappable preview card for a URL inside an activity. create stores the URL and payload
 * source in the arguments. onCreateView injects dependencies and binds views, and onViewCreated
 * starts a PreviewInfoResolveTask on the fragment's own thread pool and fades the card in. The
 * task's listener fills in the title and image, while tapping the card opens the URL with an
 * ACTION_VIEW intent and finishes the host activity. onStop cancels an unfinished task and the
 * next onStart starts a new one.
 */
package com.hp.linkreadersdk.resolver.preview;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.hp.linkreadersdk.scan.ScanEntry;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;

public class PreviewInfoFragment extends Fragment {

    public static final String URL_TO_FETCH = "URL_TO_FETCH";
    public static final String PAYLOAD_SOURCE = "PAYLOAD_SOURCE";
    public static final String SCAN_ENTRY = "SCAN_ENTRY";
    public static final String ACTIVITY_STARTED_FROM_HISTORY = "ACTIVITY_STARTED_FROM_HISTORY";
    /**
     * Static, so every instance sees the value from the latest create call, not its own.
     */
    public static boolean isFromLPP = false;

    /**
     * Set by each resolvePreviewInfo call; onStop and onStart read it to cancel and restart the
     * task.
     */
    PreviewInfoResolveTask previewInfoResolveTask;
    private String urlToFetch;
    /**
     * A cached pool for each fragment, so the task does not queue behind other AsyncTasks on the
     * default serial executor.
     */
    private Executor executor = Executors.newCachedThreadPool();

    /**
     * Injected fields stay package-private because the Dagger adapter assigns them directly; they
     * are null until onCreateView.
     */
    @Inject
    Context appContext;
    @Inject
    Picasso picasso;
    @Inject
    PreviewInfoResolver previewInfoResolver;

    @Inject
    MimeTypeResolver mimeTypeResolver;

    View previewInfoLayout;
    ImageView previewImage;
    TextView previewTitle;
    TextView previewUrl;

    /**
     * This overload leaves SCAN_ENTRY and ACTIVITY_STARTED_FROM_HISTORY out of the arguments.
     */
    public static PreviewInfoFragment create(
            final String urlToFetch,
            final PayloadSource payloadSource,
            boolean mIsFromLPP) {
        PreviewInfoFragment previewInfoFragment = new PreviewInfoFragment();
        Bundle args = new Bundle();
        args.putString(URL_TO_FETCH, urlToFetch);
        args.putSerializable(PAYLOAD_SOURCE, payloadSource);
        isFromLPP = mIsFromLPP;
        previewInfoFragment.setArguments(args);
        return previewInfoFragment;
    }

    /**
     * Creates the preview fragment with the scan entry and the history flag
     * stored in its arguments.
     *
     * @param urlToFetch
     * @param payloadSource
     * @param appStartedFromHistory
     * @return
     */
    public static PreviewInfoFragment create(
            final String urlToFetch,
            final PayloadSource payloadSource,
            boolean appStartedFromHistory,
            ScanEntry scanEntry,
            boolean mIsFromLPP) {
        PreviewInfoFragment previewInfoFragment = new PreviewInfoFragment();
        Bundle args = new Bundle();
        args.putString(URL_TO_FETCH, urlToFetch);
        args.putSerializable(PAYLOAD_SOURCE, payloadSource);
        args.putBoolean(ACTIVITY_STARTED_FROM_HISTORY, appStartedFromHistory);
        args.putParcelable(SCAN_ENTRY, scanEntry);
        isFromLPP = mIsFromLPP;

        previewInfoFragment.setArguments(args);
        return previewInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection must happen before onViewCreated, which hands these fields to the resolve
        // task.
        Injector.getObjectGraph().inject(this);
        View view = inflater.inflate(R.layout.fragment_preview_info, container, false);
        previewInfoLayout = view.findViewById(R.id.previewInfoLayout);
        previewImage = (ImageView) view.findViewById(R.id.previewImage);
        previewTitle = (TextView) view.findViewById(R.id.previewTitle);
        previewUrl = (TextView) view.findViewById(R.id.previewUrl);

        // Read here so that urlToFetch is set before onViewCreated starts the task and wires the
        // click.
        urlToFetch = getArguments().getString(URL_TO_FETCH);
        // The default icon stays until Picasso loads a preview image.
        previewImage.setImageResource(R.drawable.url_icon_white);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        populatePreviewInfoLayout();
        showPreviewInfoLayout();
        previewInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBrowserAndCloseLayout(urlToFetch);
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start the task is still running, so nothing restarts; after onStop has
        // cancelled it, a fresh task is created for the same URL.
        if (previewInfoResolveTask != null && previewInfoResolveTask.isCancelled()) {
            // restart a resolve task that was stopped before it finished
            resolvePreviewInfo(urlToFetch);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) may interrupt the worker thread, and AsyncTask skips onPostExecute for a
        // cancelled task, so the listener is not called for it.
        if (previewInfoResolveTask != null && previewInfoResolveTask.getStatus() != AsyncTask.Status.FINISHED) {
            // stop a resolve task that is still running
            previewInfoResolveTask.cancel(true);
        }
    }

    private void startBrowserAndCloseLayout(String url) {
        startActivity(createIntent(url));
        // Dropping the listener stops a second tap from launching the browser again while the
        // activity closes.
        previewInfoLayout.setOnClickListener(null);
        getActivity().finish();
    }

    private Intent createIntent(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    private void showPreviewInfoLayout() {
        // With a single target value, the animation runs from the view's current alpha to fully
        // opaque.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(previewInfoLayout, "alpha", 1.0f);
        fadeIn.start();
        previewInfoLayout.setVisibility(View.VISIBLE);
    }

    private void populatePreviewInfoLayout() {
        resolvePreviewInfo(urlToFetch);
        // The URL text appears at once; the title and image wait for the task.
        previewUrl.setText(urlToFetch);
    }

    private void resolvePreviewInfo(String urlToFetch) {
        previewInfoResolveTask = new PreviewInfoResolveTask(urlToFetch, getPreviewInfoResolverListener(),
                previewInfoResolver, appContext, mimeTypeResolver);
        previewInfoResolveTask.executeOnExecutor(executor);
    }

    public PreviewInfoResolveTask.Listener getPreviewInfoResolverListener() {
        return new PreviewInfoResolveTask.Listener() {
            @Override
            public void onPreviewInfoRetrieved(String url, PreviewInfo previewInfo) {
                previewTitle.setText(previewInfo.getDescription());
                // A null image URL makes Picasso skip the request and show the placeholder.
                picasso.load(previewInfo.getImageUrl())
                        .placeholder(R.drawable.url_icon_white)
                        .into(previewImage, null);
            }

            @Override
            public void onHttpResponseError(String url) {
            }
        };
    }

}
