/*
 * Shows a paged search of public content in a list and fills each row lazily from several remote
 * lookups. The search action on the keyboard clears the list and asks the search service for 20
 * results at a time. Drawing the last row fetches the next page, until a page comes back with
 * other than 20 results. Each row's title, creator, thumbnail and like count come from ID-keyed
 * concurrent maps. On a miss, getView starts a fetch, and the callback caches the value and
 * schedules a redraw that calls getView again. Tapping a row opens that channel's info screen, and
 * result codes it returns are passed on when this screen is left.
 */
package com.rentatix.rentatix4.organiser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.ImageHelper;
import com.rentatix.rentatix4.util.StringConverter;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.LikeInfo;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.ObjectType;
import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SearchResult;
import com.rentatix.aurasmasdk.SearchService;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchActivity extends Activity
{
    /**
     * Request code for the channel info screen; onActivityResult only looks at results that carry
     * it.
     */
    public static final int CHAN_INFO_SEARCH_NUM = 2222;

    private static final ALog LOG = new ALog(SearchActivity.class.getSimpleName());

    // The array adapter of search results
    private ArrayAdapter<SearchResult> arrayAdapter;
    /**
     * Set when the channel info screen returns 331; onBackPressed then returns 331, which takes
     * precedence over the 341 from hasEdited.
     */
    private boolean hasJustLoggedIn;

    // Maps of IDs to objects
    private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<>();
    /**
     * Service callbacks write these maps and getView reads them. Entries are never removed, so
     * cached values last for the life of the activity, across new searches.
     */
    private Map<String, Aura> auraMap = new ConcurrentHashMap<>();
    private Map<String, Channel> channelMap = new ConcurrentHashMap<>();
    private Map<String, LikeInfo> likesMap = new ConcurrentHashMap<>();
    private Map<String, Owner> ownerMap = new ConcurrentHashMap<>();
    // Current IDs being queried
    private volatile String currentThumbQueryId;
    /**
     * Holds the search text while a page request is running and is null otherwise; getView only
     * asks for another page when it is null.
     */
    private volatile String currentSearchQueryId;
    private volatile String currentChannelQueryId;
    private volatile String currentOwnerQueryId;
    private volatile String currentLikesQueryId;
    private volatile String currentAuraQueryId;

    private Handler handler;
    private SearchService searchService;
    private SocialService socialService;
    private QueryService queryService;
    /**
     * True once a page came back with other than 20 results; it stops paging until the next search
     * action resets it.
     */
    private volatile boolean gotAllSearchObjects;
    private boolean hasEdited;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onCreate runs on the main thread, so this handler posts list refreshes back to the UI
        // thread.
        handler = new Handler(Looper.myLooper());

        // Get the service object for making requests
        try
        {
            // If any lookup throws, the activity finishes before the content view is set, so no
            // views or listeners are created.
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(this));
            searchService = SearchService.getService(RentatixContextHolder.getRentatixContext(this));
            socialService = SocialService.getService(RentatixContextHolder.getRentatixContext(this));
        }
        catch (RentatixException e)
        {
            LOG.error("Failed to get services, errorType: ", e);
            finish();
            return;
        }

        // Set the view
        setContentView(R.layout.rentatix_search_tab_view);

        final EditText searchText = (EditText) findViewById(R.id.rentatix_search_text);
        final ListView listView = (ListView) findViewById(R.id.rentatix_searchListView);

        // Initialising the array adapter
        arrayAdapter = new ArrayAdapter<SearchResult>(this, R.layout.rentatix_search_cell) {

            // View new cell method
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent)
            {
                LinearLayout view;
                // Reuses the recycled row when there is one, so every field below is overwritten
                // rather than assumed empty.
                if (convertView == null)
                {
                    view = (LinearLayout) LayoutInflater.from(SearchActivity.this).inflate(R.layout.rentatix_search_cell, parent, false);
                }
                else
                {
                    view = (LinearLayout) convertView;
                }
                SearchResult result = getItem(position);

                // Set title
                if (result != null && result.getId() != null)
                {
                    String objectId = result.getId();
                    TextView titleTextView = (TextView) view.findViewById(R.id.rentatix_findResultName);
                    // For channels channelId is the result's own ID; for auras it becomes the
                    // aura's channel once the aura is cached. Example: aura A1 in channel C7 first
                    // draws with no channel, then fetches C7 after A1 is cached, then fetches C7's
                    // owner, so the creator name appears only after three redraws.
                    String channelId = (result.getType() == ObjectType.Channel) ?  objectId : null;

                    if (result.getType() == ObjectType.Aura)
                    {
                        if (auraMap.containsKey(objectId))
                        {
                            // Get the channel the Aura is in
                            final Aura aura = auraMap.get(objectId);
                            titleTextView.setText(aura.getName());
                            channelId = aura.getChannelId();
                        }
                        else
                        {
                            titleTextView.setText(null);
                            // The fetch is skipped only when this same ID is already being
                            // fetched; a different ID starts its own request.
                            if (!objectId.equals(currentAuraQueryId))
                            {
                                getAura(objectId);
                            }
                        }
                    }

                    String ownerId = null;

                    if (channelId != null)
                    {
                        if (channelMap.containsKey(channelId))
                        {
                            Channel channel = channelMap.get(channelId);
                            if (result.getType() == ObjectType.Channel)
                            {
                                titleTextView.setText(channel.getName());
                            }

                            // Get the owner of the channel
                            ownerId = channel.getOwnerId();
                        }
                        else if (!channelId.equals(currentChannelQueryId))
                        {
                            titleTextView.setText(null);
                            getChannel(channelId);
                        }
                    }

                    // Creator name
                    TextView creatorNameView = (TextView) view.findViewById(R.id.rentatix_creatorName);
                    // The owner is known only from a cached channel, so the creator name stays
                    // blank until the channel lookup has finished.
                    if (ownerId == null)
                    {
                        creatorNameView.setText("");
                    }
                    else if (ownerMap.containsKey(ownerId))
                    {
                        creatorNameView.setText(ownerMap.get(ownerId).getName());
                    }
                    else
                    {
                        if (!ownerId.equals(currentOwnerQueryId))
                        {
                            getOwner(ownerId);
                        }
                        creatorNameView.setText("");
                    }
                    

                    // Find the image view in the cell view
                    ImageView imageView = (ImageView) view.findViewById(R.id.rentatix_iconImageView);

                    // Check if we have a thumb
                    if (thumbMap.containsKey(objectId))
                    {
                        if (ObjectType.Aura.equals(result.getType()))
                        {
                            // Populate the image view
                            imageView.setImageBitmap(thumbMap.get(objectId));
                            imageView.setBackground(null);
                        }
                        else
                        {
                            RoundedBitmapDrawable roundedBitmap = ImageHelper.createCircularBitmapDrawable(SearchActivity.this, thumbMap.get(channelId), false);
                            imageView.setImageDrawable(roundedBitmap);
                            imageView.setBackgroundResource(R.drawable.rentatix_grey_circle);
                        }
                    }
                    else
                    {
                        // Cleared so a recycled row does not keep another result's image while
                        // this one loads.
                        imageView.setImageBitmap(null);
                        // Start thumb query if not already started
                        if (!objectId.equals(currentThumbQueryId))
                        {
                            getThumbnail(objectId);
                        }
                    }

                    // Deal with likes
                    TextView likesText = (TextView)view.findViewById(R.id.rentatix_find_num_likes);
                    if (likesMap.containsKey(objectId))
                    {
                        likesText.setText(StringConverter.convertLikes(SearchActivity.this, likesMap.get(objectId).getCount()));
                    }
                    else
                    {
                        likesText.setText("");
                        if (!objectId.equals(currentLikesQueryId))
                        {
                            // getLikes asks for aura likes or channel likes depending on the
                            // result type.
                            getLikes(result);
                        }
                    }

                    // Setup for the search paging
                    if (position == getCount() - 1 && !gotAllSearchObjects && currentSearchQueryId == null)
                    {
                        search(searchText.getText().toString(), getCount());
                    }

                    // Captured at bind time; for an aura that is not yet cached this is null, and
                    // startChannelInfo then does nothing.
                    final String channelIdFinal = channelId;
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            startChannelInfo(channelIdFinal);
                        }
                    });
                }

                return view;
            }
        };

        listView.setAdapter(arrayAdapter);

        listView.setEmptyView(findViewById(R.id.rentatix_search_empty));

        // Show the soft keyboard when the screen opens
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // If you press the 'search' on the soft keyboard this happens
        TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // Only the search action clears the list, resets paging and starts again from
                // offset 0. Returning false leaves the action unconsumed in every case.
                if (i == EditorInfo.IME_ACTION_SEARCH)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                    // Start a new search
                    arrayAdapter.clear();
                    gotAllSearchObjects = false;
                    search(textView.getText().toString(), 0);
                }
                return false;
            }
        };

        searchText.setOnEditorActionListener(searchEditorActionListener);

        View cancelButton = findViewById(R.id.rentatix_search_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                // Going through onBackPressed makes the cancel button return the same result code
                // as the back key.
                SearchActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // 331 wins over 341 when both flags are set; otherwise the result is RESULT_OK.
        int result = Activity.RESULT_OK;
        if (hasJustLoggedIn)
        {
            result = 331;
        }
        else if (hasEdited)
        {
            result = 341;
        }

        setResult(result);

        super.onBackPressed();
    }

    /**
     * Service callbacks call this off the UI thread, so the change is posted there; the null check
     * skips layouts without the spinner.
     */
    private void setSpinnerVisibility(final int visibility)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (findViewById(R.id.rentatix_search_grid_spinner) != null)
                {
                    findViewById(R.id.rentatix_search_grid_spinner).setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Each cached value posts its own refresh 100 ms later; each refresh redraws the visible rows,
     * which can start the next lookups.
     */
    private void notifyAdapterOfDataChange()
    {
        if (arrayAdapter != null)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    arrayAdapter.notifyDataSetChanged();
                }
            }, 100);
        }
    }

    private void search(String text, int skip)
    {
        try
        {
            setSpinnerVisibility(View.VISIBLE);

            // Set before the request so paging from getView cannot start another page while this
            // one runs.
            currentSearchQueryId = text;

            // The page size of 20 here must match the size test in the callback, which decides
            // whether more pages exist.
            ListOptions listOptions = new ListOptions(false, true, true, 20, skip);

            searchService.findPublicContent(text, null, listOptions, new ResultHandler<List<SearchResult>>()
            {
                @Override
                public void handleResult(final List<SearchResult> results, Throwable throwable)
                {
                    // The search has finished, allow the next one
                    currentSearchQueryId = null;
                    setSpinnerVisibility(View.INVISIBLE);

                    if (throwable != null)
                    {
                        LOG.error("search failed:", throwable);
                        ErrorDialog.showErrorDialog(SearchActivity.this, R.string.rentatix_search_failed, throwable);
                    }
                    else if (arrayAdapter == null)
                    {
                        LOG.error("No list adapter");
                    }
                    else
                    {
                        // Example: a page of 20 means more may follow; a page of 7 ends paging.
                        // With exactly 40 results the third request returns 0 and ends it.
                        gotAllSearchObjects = results.size() != 20;
                        // This is in a different thread, do it on the UI thread instead
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                arrayAdapter.addAll(results);
                            }
                        });
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            LOG.error("Failed to get localContentService.listAuras, errorType: ", e);
            ErrorDialog.showErrorDialog(this, R.string.rentatix_search_failed, e);
        }
    }

    /**
     * The ID is set before the request so that redraws during it do not request the same thumbnail
     * again. It is cleared on success, on failure and on a thrown exception. A failed fetch caches
     * nothing, so a later draw of the row tries again.
     */
    private void getThumbnail(final String id)
    {
        // We need to set this here so we know we don't need to do another get for the thumb
        currentThumbQueryId = id;

        try
        {
            queryService.getThumbnail(id, null, new ResultHandler<Bitmap>()
            {
                @Override
                public void handleResult(Bitmap result, Throwable throwable)
                {
                    if (throwable != null)
                    {
                        LOG.error("getThumbnail failed:", throwable);
                        currentThumbQueryId = null;
                    }
                    else
                    {
                        // Cache the thumb
                        thumbMap.put(id, result);

                        // Store the fact that we've finished getting a thumb so we can get the next one
                        currentThumbQueryId = null;

                        // Notify list that the adapter has changed
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            LOG.error("Failed to get thumbnail, errorType: ", e);
            currentThumbQueryId = null;
        }
    }

    /**
     * Follows the same in-flight and cache pattern as getThumbnail; a cached aura supplies the row
     * title and the channel used for the owner and the click.
     */
    private void getAura(final String id)
    {
        // We need to set this here so we know we don't need to do another get for the aura
        currentAuraQueryId = id;

        try
        {
            queryService.getAura(id, null, new ResultHandler<Aura>()
            {
                @Override
                public void handleResult(Aura result, Throwable throwable)
                {
                    if (throwable != null)
                    {
                        LOG.error("getAura failed:", throwable);
                        currentAuraQueryId = null;
                    }
                    else
                    {
                        // Cache the aura
                        auraMap.put(id, result);

                        // Store the fact that we've finished getting an aura so we can get the next one
                        currentAuraQueryId = null;

                        // Notify list that the adapter has changed
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            LOG.error("Failed to Aura, errorType: ", e);
            currentAuraQueryId = null;
        }
    }

    /**
     * Follows the same pattern as getThumbnail; a cached channel supplies the channel title and
     * the owner ID.
     */
    private void getChannel(final String id)
    {
        // We need to set this here so we know we don't need to do another get for the channel
        currentChannelQueryId = id;

        try
        {
            queryService.getChannel(id, null, new ResultHandler<Channel>()
            {
                @Override
                public void handleResult(Channel result, Throwable throwable)
                {
                    if (throwable != null)
                    {
                        LOG.error("getChannel failed:", throwable);
                        currentChannelQueryId = null;
                    }
                    else
                    {
                        // Cache the channel
                        channelMap.put(id, result);

                        // Store the fact that we've finished getting a channel so we can get the next one
                        currentChannelQueryId = null;

                        // Notify list that the adapter has changed
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            LOG.error("Failed to channel, errorType: ", e);
            currentChannelQueryId = null;
        }
    }

    /**
     * Results with no ID start nothing. Any type other than Aura is treated as a channel when
     * asking for likes.
     */
    private void getLikes(SearchResult searchResult)
    {
        if (searchResult != null && searchResult.getId() != null)
        {
            final String id = searchResult.getId();

            // We need to set this here so we know we don't need to do another get for the likes
            currentLikesQueryId = id;

            ResultHandler<LikeInfo> resultsHandler = new ResultHandler<LikeInfo>()
            {
                @Override
                public void handleResult(LikeInfo result, Throwable throwable)
                {
                    currentLikesQueryId = null;
                    if (throwable != null)
                    {
                        LOG.error("getLikes failed:", throwable);
                        currentLikesQueryId = null;
                    }
                    else
                    {
                        // Cache the like info
                        likesMap.put(id, result);

                        // Notify list that the adapter has changed
                        notifyAdapterOfDataChange();
                    }
                }
            };

            if (searchResult.getType() == ObjectType.Aura)
            {
                socialService.auraLikes(id, null, resultsHandler);
            }
            else
            {
                socialService.channelLikes(id, null, resultsHandler);
            }
        }
    }

    /**
     * Follows the same pattern as getThumbnail; the callback clears the in-flight ID before
     * checking for an error.
     */
    private void getOwner(final String id)
    {
        // We need to set this here so we know we don't need to do another get for the owner
        currentOwnerQueryId = id;

        try
        {
            queryService.getOwner(id, null, new ResultHandler<Owner>()
            {
                @Override
                public void handleResult(Owner result, Throwable throwable)
                {
                    currentOwnerQueryId = null;
                    if (throwable != null)
                    {
                        LOG.error("getOwner failed:", throwable);
                    }
                    else
                    {
                        // Cache the owner
                        ownerMap.put(id, result);
                        // Notify list that the adapter has changed
                        notifyAdapterOfDataChange();
                    }
                }
            });
        }
        catch (RentatixException e)
        {
            LOG.error("Failed to getOwner, errorType: ", e);
            currentOwnerQueryId = null;
        }
    }

    // Go to the corresponding channel
    private void startChannelInfo(String channelId)
    {
        // A null ID, such as from an aura row whose aura has not loaded, makes a tap do nothing.
        if (channelId != null)
        {
            // Go to the channel info activity
            Intent selectOverlaysIntent = new Intent(SearchActivity.this, ChannelInfoActivity.class);
            selectOverlaysIntent.putExtra("channelId", channelId);
            startActivityForResult(selectOverlaysIntent, CHAN_INFO_SEARCH_NUM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only records which flag to report; onBackPressed turns the flags into this screen's own
        // result code.
        if (requestCode == CHAN_INFO_SEARCH_NUM)
        {
            if (resultCode == 331)
            {
                hasJustLoggedIn = true;
            }
            else if (resultCode == 341)
            {
                hasEdited = true;
            }
        }
    }
}
