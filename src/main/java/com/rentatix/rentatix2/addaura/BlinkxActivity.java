package com.rentatix.rentatix2.addaura;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentatix.rentatix.R$id;
import com.rentatix.rentatix.R$layout;
import com.rentatix.rentatix.R$string;
import com.rentatix.rentatix.actions.BlinkxSearchAction;
import com.rentatix.rentatix.actions.DataManagerAction;
import com.rentatix.rentatix.addaura.BlinkxVideo;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.views.ActivityHelper;

/**
 * List screen that runs BlinkxSearchAction and returns the tapped video to the caller.
 */
public class BlinkxActivity extends ListActivity
{
    String searchQuery;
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
        setContentView(R$layout.rentatix_blinkx);
        ActivityHelper.setTitle(this, getResources().getString(R$string.rentatix_overlay_blinkx));
        searchButton = (ImageButton)findViewById(R$id.rentatix_searchButton);
        progressBar = (ProgressBar)findViewById(R$id.rentatix_progress_large);
        progressBar.setIndeterminate(true);
        searchButton.setOnClickListener(new SearchButtonClickListener(this));
        TextView textview = (TextView)findViewById(R$id.rentatix_searchForBlinkxText);
        textview.setOnEditorActionListener(new SearchEditorActionListener(this));
        textview.setOnKeyListener(new SearchKeyListener(this));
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

    /**
     * A search starts on every resume, including the first one after onCreate.
     */
    protected void onResume()
    {
        super.onResume();
        DataManager.init(getApplicationContext());
        startSearch();
    }

    /**
     * Returns null instead of an empty string when the field is empty.
     */
    public final String getSearchText()
    {
        TextView textview = (TextView)findViewById(R$id.rentatix_searchForBlinkxText);
        String s = textview.getText().toString();
        String s1;
        if(s != null && !"".equals(s))
            s1 = s;
        else
            s1 = null;
        return s1;
    }

    /**
     * Hides the soft keyboard, shows the spinner, then starts a search for searchQuery. The new
     * action replaces searchAction, which onDestroy cancels.
     */
    final void startSearch()
    {
        InputMethodManager inputmethodmanager = (InputMethodManager)getSystemService("input_method");
        View view = getCurrentFocus();
        if(view != null)
            inputmethodmanager.hideSoftInputFromWindow(view.getWindowToken(), 2);
        progressBar.setVisibility(0);
        BlinkxResultListener callback = new BlinkxResultListener(this);
        searchAction = new BlinkxSearchAction(searchQuery, callback);
        DataManager.getInstance().execute(searchAction);
    }

    protected Dialog onCreateDialog(int i, Bundle bundle)
    {
        BlinkxDialogListener errorhandler = new BlinkxDialogListener(this);
        return new ErrorDialog(this, i, errorhandler, (byte) 0);
    }

    /**
     * Returns the tapped video's URL, name, thumbnail URL and thumbnail as extras with result code
     * -1 (RESULT_OK), then closes the screen.
     */
    protected void onListItemClick(ListView listview, View view, int i, long l)
    {
        BlinkxVideo blinkxvideo = (BlinkxVideo)getListAdapter().getItem(i);
        Intent intent = new Intent();
        intent.putExtra("blinkxVideoUrl", blinkxvideo.getUrl());
        intent.putExtra("blinkxVideoUrl", blinkxvideo.getUrl());
        intent.putExtra("blinkxVideoName", blinkxvideo.getName());
        intent.putExtra("blinkxVideoThumbnailUrl", blinkxvideo.getThumbnailUrl());
        intent.putExtra("blinkxVideoThumbnail", blinkxvideo.getThumbnail());
        setResult(-1, intent);
        finish();
    }

}
