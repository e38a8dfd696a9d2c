/*
 * Searches videos with a BlinkxSearchAction and lists them for the user to pick. A search runs on
 * every resume with the last query, and the search button, the keyboard's search key and Enter
 * each take the field's text as the new query and search again. Only the latest search's answer is
 * used: each listener knows its own action and drops its result once another search has replaced
 * it. Tapping a row returns that video's URL, name, thumbnail URL and thumbnail to the caller and
 * closes the screen.
 */
package com.rentatix.rentatix2.addaura;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.BlinkxSearchAction;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.addaura.BlinkxVideo;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.views.ActivityHelper;

import java.util.List;

public class BlinkxActivity extends ListActivity
{
    /**
     * Null until the user searches; the first search, run from onResume, passes it as null.
     */
    String searchQuery;
    /**
     * The one search still in flight; answers from any other search are dropped.
     */
    DataManagerAction<?> searchAction;
    ImageButton searchButton;
    ProgressBar progressBar;

    public BlinkxActivity()
    {
        super();
        searchQuery = null;
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        DataManager.init(getApplicationContext());
        ActivityHelper.setupWindow(this);
        setContentView(R.layout.rentatix_blinkx);
        ActivityHelper.setTitle(this, getResources().getString(R.string.rentatix_overlay_blinkx));
        searchButton = (ImageButton)findViewById(R.id.rentatix_searchButton);
        progressBar = (ProgressBar)findViewById(R.id.rentatix_progress_large);
        progressBar.setIndeterminate(true);
        searchButton.setOnClickListener(new SearchButtonClickListener(this));
        TextView searchField = (TextView)findViewById(R.id.rentatix_searchForBlinkxText);
        searchField.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchField.setOnKeyListener(new SearchKeyListener(this));
    }

    protected void onDestroy()
    {
        if(searchAction != null)
        {
            searchAction.cancel();
            searchAction = null;
        }
        super.onDestroy();
    }

    protected void onResume()
    {
        super.onResume();
        DataManager.init(getApplicationContext());
        // Runs on every resume, including a return from another screen, using the last query.
        startSearch();
    }

    public final String getSearchText()
    {
        TextView searchField = (TextView)findViewById(R.id.rentatix_searchForBlinkxText);
        String text = searchField.getText().toString();
        // Empty text becomes null, so a cleared field gives the same query as a fresh screen.
        if(text != null && !"".equals(text))
            return text;
        else
            return null;
    }

    final void startSearch()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // The keyboard is hidden only when a focused view exists to take its window token from.
        if(view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The progress bar stays up until the current search's listener hides it.
        progressBar.setVisibility(View.VISIBLE);
        // A search already running is cancelled before its reference is replaced.
        if(searchAction != null)
            searchAction.cancel();
        BlinkxResultListener callback = new BlinkxResultListener(this);
        searchAction = new BlinkxSearchAction(searchQuery, callback);
        // Set after the action exists, since the action needs the callback first; the callback
        // compares it with searchAction to spot stale answers.
        callback.action = searchAction;
        DataManager.getInstance().execute(searchAction);
    }

    protected Dialog onCreateDialog(int id, Bundle bundle)
    {
        // Every dialog id becomes an ErrorDialog whose listener puts focus back on the search
        // field.
        return new ErrorDialog(this, id, new BlinkxDialogListener(this));
    }

    /**
     * Returns the tapped video's URL, name, thumbnail URL and thumbnail as extras with result code
     * RESULT_OK, then closes the screen.
     */
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // The adapter's items are the videos set by BlinkxResultListener.
        BlinkxVideo blinkxVideo = (BlinkxVideo)getListAdapter().getItem(position);
        Intent intent = new Intent();
        intent.putExtra("blinkxVideoUrl", blinkxVideo.getUrl());
        intent.putExtra("blinkxVideoUrl", blinkxVideo.getUrl());
        intent.putExtra("blinkxVideoName", blinkxVideo.getName());
        intent.putExtra("blinkxVideoThumbnailUrl", blinkxVideo.getThumbnailUrl());
        intent.putExtra("blinkxVideoThumbnail", blinkxVideo.getThumbnail());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Searches for the words typed.
     */
    static final class SearchButtonClickListener implements View.OnClickListener
    {
        private final BlinkxActivity activity;

        SearchButtonClickListener(BlinkxActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(View view)
        {
            activity.searchQuery = activity.getSearchText();
            activity.startSearch();
        }
    }

    /**
     * The keyboard's search key searches for the words typed.
     */
    static final class SearchEditorActionListener implements TextView.OnEditorActionListener
    {
        private final BlinkxActivity activity;

        SearchEditorActionListener(BlinkxActivity activity)
        {
            this.activity = activity;
        }

        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            // Other editor actions return false and are left to the field.
            if(actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;
            activity.searchQuery = activity.getSearchText();
            activity.startSearch();
            return true;
        }
    }

    /**
     * Enter searches for the words typed.
     */
    static final class SearchKeyListener implements View.OnKeyListener
    {
        private final BlinkxActivity activity;

        SearchKeyListener(BlinkxActivity activity)
        {
            this.activity = activity;
        }

        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            // Only the key's release searches, so one press starts one search, not two.
            if(keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_UP)
                return false;
            activity.searchQuery = activity.getSearchText();
            activity.startSearch();
            return true;
        }
    }

    /**
     * The videos found fill the list (an empty one shows the list's empty text); a failure says the
     * service can't be reached.
     */
    static final class BlinkxResultListener implements ResultListener<List<BlinkxVideo>>
    {
        private final BlinkxActivity activity;
        DataManagerAction<?> action;

        BlinkxResultListener(BlinkxActivity activity)
        {
            this.activity = activity;
        }

        public void handleResult(List<BlinkxVideo> videos, Throwable error)
        {
            // Search A then B: when A's answer comes in, searchAction is B's action, so A's answer
            // is dropped.
            if(activity.searchAction != action)
                return;
            // Cleared so onDestroy does not cancel a search that has already answered.
            activity.searchAction = null;
            activity.progressBar.setVisibility(View.GONE);
            if(videos == null)
            {
                // A null list marks failure; the dialog id is the network error string.
                activity.showDialog(R.string.rentatix_networkError);
                return;
            }
            activity.setListAdapter(new VideoAdapter(activity, videos));
        }
    }

    /**
     * A row a video: its thumbnail and name.
     */
    static final class VideoAdapter extends ArrayAdapter<BlinkxVideo>
    {
        VideoAdapter(BlinkxActivity activity, List<BlinkxVideo> videos)
        {
            // ArrayAdapter writes each video's toString() into the name view of the row layout.
            super(activity, R.layout.rentatix_blinkx_row, R.id.rentatix_blinkxVideoName, videos);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The thumbnail is set on every call, so a recycled row never keeps the previous
            // video's image.
            View row = super.getView(position, convertView, parent);
            ((ImageView)row.findViewById(R.id.rentatix_blinkxThumbnail)).setImageBitmap(getItem(position).getThumbnail());
            return row;
        }
    }

    /**
     * The error read: the words can be searched for again.
     */
    static final class BlinkxDialogListener implements Runnable
    {
        private final BlinkxActivity activity;

        BlinkxDialogListener(BlinkxActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            // Puts focus back on the search field once the error dialog's listener runs.
            activity.findViewById(R.id.rentatix_searchForBlinkxText).requestFocus();
        }
    }
}
