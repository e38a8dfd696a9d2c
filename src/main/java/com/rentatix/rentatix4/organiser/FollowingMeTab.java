/*
 * Shows a paged list of channel subscriptions, loading twenty at a time and asking for the next
 * page when the last row is drawn. Rows fill in lazily: getView looks up the channel, its owner,
 * its thumbnail and its like count in four concurrent caches. For each miss it starts a query
 * through QueryService or SocialService and records the id in a volatile field, so the latest
 * pending id of that kind is not requested again. Each successful result is cached and schedules a
 * delayed redraw. A connectivity receiver, registered in onCreateView and unregistered in
 * onDestroyView, reloads the list from the start when the network comes back after a disconnect.
 */
package com.rentatix.rentatix4.organiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.ImageHelper;
import com.rentatix.rentatix4.util.StringConverter;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.ChannelSubscriptionInfo;
import com.rentatix.aurasmasdk.LikeInfo;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FollowingMeTab extends Fragment {

    private static final ALog LOG = new ALog("FollowingMeTab");

    private ArrayAdapter<ChannelSubscriptionInfo> followingAdapter;

    private QueryService queryService;
    private SocialService socialService;

    private Handler handler;

    /**
     * Written by the result callbacks and read by getView. ownerMap is keyed by owner id and the
     * other three by channel id. Entries are never removed, so each value is fetched once per
     * fragment instance unless its request fails.
     */
    private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<>();
    private Map<String, Channel> channelMap = new ConcurrentHashMap<>();
    private Map<String, LikeInfo> likesMap = new ConcurrentHashMap<>();
    private Map<String, Owner> ownerMap = new ConcurrentHashMap<>();

    //true while a page of subscribed channels is being fetched
    private volatile boolean gettingAuras;
    //true once all subscribed channels have been returned
    private volatile boolean gotAllAuras;

    /**
     * Each field holds the id of the one pending request of its kind, or null when none is
     * pending. Only the latest request is tracked, so binding a row with another missing id
     * replaces the value.
     */
    private volatile String currentThumbQueryId;
    private volatile String currentChannelQueryId;
    private volatile String currentLikesQueryId;
    private volatile String currentOwnerQueryId;

    //Set by broadcast receiver
    private NetworkInfo.State connectionState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the looper of the thread running onCreate, which for fragment lifecycle calls
        // is the main thread; notifyAdapterOfDataChange posts its redraws here.
        handler = new Handler(Looper.myLooper());
        try {
            // If either lookup throws, an error dialog is shown and the service stays null.
            // getSubscribedChannelsWithSkip then returns early, so the list stays empty.
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            socialService = SocialService.getService(RentatixContextHolder.getRentatixContext(getContext()));
        } catch (RentatixException e) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_channels_get_failed, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.rentatix_following_me_tab, container, false);

        ListView listView = (ListView) v.findViewById(R.id.rentatix_following_list_view);

        // The adapter holds only subscription records; names, owner, image and likes come from the
        // caches at bind time.
        followingAdapter = new ArrayAdapter<ChannelSubscriptionInfo>(getActivity(), R.layout.rentatix_search_cell) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                ViewGroup root;

                // Without an activity there is nothing to inflate or populate
                if (getActivity() == null) {
                    // Without an activity, the recycled view is returned unchanged.
                    return convertView;
                }

                if (convertView == null) {
                    root = (ViewGroup) LayoutInflater.from(getActivity())
                            .inflate(R.layout.rentatix_search_cell, parent, false);
                } else {
                    root = (ViewGroup) convertView;
                }

                ChannelSubscriptionInfo channelSubscriptionInfo = getItem(position);

                if (channelSubscriptionInfo != null && channelSubscriptionInfo.getId() != null) {
                    final String channelId = channelSubscriptionInfo.getId();

                    // A row fills in over several redraws: first the channel, then the owner,
                    // which needs channel.getOwnerId() before it can be looked up.
                    if (channelMap.containsKey(channelId)) {
                        //populate with correct channel info
                        final Channel channel = channelMap.get(channelId);
                        ((TextView) root.findViewById(R.id.rentatix_findResultName)).setText(channel.getName());
                        if (ownerMap.containsKey(channel.getOwnerId())) {
                            ((TextView) root.findViewById(R.id.rentatix_creatorName))
                                    .setText(ownerMap.get(channel.getOwnerId()).getName());
                        } else {
                            // Blanking the text while the owner loads stops a recycled row from
                            // showing the previous row's creator.
                            if (!channel.getOwnerId().equals(currentOwnerQueryId)) {
                                FollowingMeTab.this.getOwner(channel.getOwnerId());
                            }
                            ((TextView) root.findViewById(R.id.rentatix_creatorName)).setText("");
                        }
                    } else {
                        if (!channelId.equals(currentChannelQueryId)) {
                            FollowingMeTab.this.getChannel(channelId);
                        }
                        ((TextView) root.findViewById(R.id.rentatix_findResultName)).setText("");
                        ((TextView) root.findViewById(R.id.rentatix_creatorName)).setText("");
                    }

                    // The cached bitmap is drawn as a circle; on a miss, setting a null bitmap
                    // clears any image left from a recycled row.
                    if (thumbMap.containsKey(channelId)) {
                        RoundedBitmapDrawable roundedBitmap =
                                ImageHelper.createCircularBitmapDrawable(getContext(), thumbMap.get(channelId), false);
                        ((ImageView) root.findViewById(R.id.rentatix_iconImageView)).setImageDrawable(roundedBitmap);
                    } else {
                        if (!channelId.equals(currentThumbQueryId)) {
                            FollowingMeTab.this.getThumbnail(channelId);
                        }
                        ((ImageView) root.findViewById(R.id.rentatix_iconImageView)).setImageBitmap(null);
                    }

                    if (likesMap.containsKey(channelId)) {
                        LikeInfo likeInfo = likesMap.get(channelId);
                        ((TextView) root.findViewById(R.id.rentatix_find_num_likes))
                                .setText(StringConverter.convertLikes(getContext(), likeInfo.getCount()));
                    } else {
                        if (!channelId.equals(currentLikesQueryId)) {
                            FollowingMeTab.this.getLikes(channelId);
                        }
                        ((TextView) root.findViewById(R.id.rentatix_find_num_likes)).setText("");
                    }

                    // The listener is set again on every bind because views are recycled, and it
                    // captures this row's channelId.
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startChannelInfo(channelId);
                        }
                    });

                    // Drawing the last row requests the next page with skip equal to the rows
                    // already held; for example, with 20 rows the next request uses skip 20.
                    // gettingAuras blocks a duplicate request while a page is loading, and
                    // gotAllAuras stops paging after a short page.
                    if ((position == getCount() - 1) && !gotAllAuras && !gettingAuras) {
                        FollowingMeTab.this.getSubscribedChannelsWithSkip(getCount());
                    }
                }
                return root;
            }
        };

        listView.setAdapter(followingAdapter);
        // Loads the first page; the list spinner is hidden when any result arrives.
        getSubscribedChannelsWithSkip(0);

        // Registration happens on each view creation and is undone in onDestroyView, keeping the
        // pair balanced when the view is rebuilt.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return v;
    }

    @Override
    public void onDestroyView() {

        LOG.debug("onDestroyView");
        if (getActivity() != null) {
            //unregister from connectivity changes
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is logged and ignored.
                getActivity().unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                LOG.error("Error calling unregisterReceiver on broadcast receivers",e);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        //Pop every entry off the back stack
        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); ++i) {
            getFragmentManager().popBackStack();
        }
    }
    /**
     * Sets the visibility of the list spinner on the UI thread.
     */
    private void setSpinnerVisibility(final int visibility) {

        // The listSubscribed result handler calls this, so the change is posted to the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view may already be destroyed by the time the runnable runs.
                    if (getView() != null && getView().findViewById(R.id.rentatix_following_list_spinner) != null) {
                        getView().findViewById(R.id.rentatix_following_list_spinner).setVisibility(visibility);
                    }
                }
            });
        }
    }

    private void getSubscribedChannelsWithSkip(final int skip) {

        if (socialService == null) {
            return;
        }

        // Set before the request so getView and the connectivity receiver do not start a second
        // load.
        gettingAuras = true;

        try {
            // The page size of 20 must match the size check in the result handler.
            ListOptions listOptions = new ListOptions(false, true, true, 20, skip);
            socialService.listSubscribed(listOptions, new ResultHandler<List<ChannelSubscriptionInfo>>() {
                @Override
                public void handleResult(final List<ChannelSubscriptionInfo> results, Throwable error) {

                    if (getActivity() != null) {
                        setSpinnerVisibility(View.GONE);
                        if (error != null) {
                            LOG.error("listChannels failed:", error);
                            gettingAuras = false;
                            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_channels_get_failed, error);
                        } else {
                            //If there is a adapter to update
                            if (followingAdapter == null) {
                                LOG.error("No list adapter");
                                gettingAuras = false;
                            } else {
                                //If our query has returned less than we asked for it must be because there no more
                                gotAllAuras = !(results.size() == 20);
                                // Add results on main thread
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The flag is cleared only after the rows are added, so
                                        // when getView binds the new last row it can request the
                                        // following page.
                                        followingAdapter.addAll(results);
                                        gettingAuras = false;
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } catch (RentatixException e) {
            // A synchronous failure resets the flag so that a later scroll can try again.
            gettingAuras = false;
            LOG.error("Failed to get universal, errorType: ", e);
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_channels_get_failed, e);
        }
    }

    private void notifyAdapterOfDataChange() {
        if (followingAdapter != null && getActivity() != null) {
            // Each cached result posts its own redraw, 100 ms later, on the handler's thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    followingAdapter.notifyDataSetChanged();
                }
            }, 100);
        }
    }

    private void getThumbnail(final String id) {
        // Recorded before the call so that getView treats this id as pending. It is cleared on
        // every outcome, so a failed id is requested again on the next bind.
        currentThumbQueryId = id;
        try {
            queryService.getThumbnail(id, null, new ResultHandler<Bitmap>() {
                @Override
                public void handleResult(Bitmap results, Throwable error) {
                    if (error != null) {
                        LOG.error("getThumbnail failed:", error);
                        currentThumbQueryId = null;
                    } else {
                        thumbMap.put(id, results);
                        currentThumbQueryId = null;
                        notifyAdapterOfDataChange();
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Failed to get thumbnail, errorType: ", e);
            currentThumbQueryId = null;
        }
    }

    private void getChannel(final String id) {
        currentChannelQueryId = id;
        try {
            queryService.getChannel(id, null, new ResultHandler<Channel>() {
                @Override
                public void handleResult(Channel result, Throwable error) {
                    if (error != null) {
                        LOG.error("getChannel failed:", error);
                        currentChannelQueryId = null;
                    } else {
                        channelMap.put(id, result);
                        currentChannelQueryId = null;
                        notifyAdapterOfDataChange();
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Failed to channel, errorType: ", e);
            currentChannelQueryId = null;
        }
    }

    private void getLikes(final String id) {
        currentLikesQueryId = id;
        // Like counts come from SocialService, while the other three lookups use QueryService.
        socialService.channelLikes(id, null, new ResultHandler<LikeInfo>() {
            @Override
            public void handleResult(LikeInfo result, Throwable error) {
                if (error != null) {
                    LOG.error("getLikes failed:", error);
                    currentLikesQueryId = null;
                } else {
                    likesMap.put(id, result);
                    currentLikesQueryId = null;
                    notifyAdapterOfDataChange();
                }
            }
        });
    }

    private void getOwner(final String id) {
        currentOwnerQueryId = id;
        try {
            queryService.getOwner(id, null, new ResultHandler<Owner>() {
                @Override
                public void handleResult(Owner result, Throwable error) {
                    // Cleared before the error check, so the owner can be requested again whether
                    // or not this call succeeded.
                    currentOwnerQueryId = null;
                    if (error != null) {
                        LOG.error("getOwner failed:", error);
                    } else {
                        ownerMap.put(id, result);
                        notifyAdapterOfDataChange();
                    }
                }
            });
        } catch (RentatixException e) {
            LOG.error("Failed to getOwner, errorType: ", e);
            currentOwnerQueryId = null;
        }
    }

    private void startChannelInfo(String channelId) {
        // Navigation happens only when the host is an OrganiserFragmentActivity; otherwise the tap
        // does nothing.
        if (getActivity() != null && getActivity() instanceof OrganiserFragmentActivity) {
            ((OrganiserFragmentActivity) getActivity()).launchChannelInfo(channelId);
        }
    }

    //reloads the list when the connection comes back after a disconnect
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // Broadcasts without extras are ignored.
            if (extras != null) {

                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (currentNetworkInfo != null && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    // A reload happens only on a DISCONNECTED to CONNECTED change. It empties the
                    // adapter and starts again at skip 0, and it is skipped if a page is already
                    // loading. The caches are kept, so rows refill from them without new queries.
                    if (NetworkInfo.State.DISCONNECTED.equals(connectionState)
                            && followingAdapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!gettingAuras) {
                                    followingAdapter.clear();
                                    getSubscribedChannelsWithSkip(0);
                                }
                            }
                        });
                    }
                    connectionState = NetworkInfo.State.CONNECTED;
                } else {
                    // A state that is not connected but lacks EXTRA_NO_CONNECTIVITY, such as a
                    // switch between networks, leaves the stored state unchanged, so it does not
                    // count as a disconnect.
                    if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                        connectionState = NetworkInfo.State.DISCONNECTED;
                    }
                }
            }
        }
    };
}
