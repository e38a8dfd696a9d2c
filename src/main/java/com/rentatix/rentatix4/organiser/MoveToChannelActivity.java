/*
 * Lets the user pick a target channel for one aura and hands the choice back to whoever started
 * the screen. It embeds a SelectChannelFragment and records its picks through the
 * SelectChannelCallback method. On Done it either broadcasts the aura and channel ids locally or
 * returns them as the activity result, depending on an intent flag.
 */
package com.rentatix.rentatix4.organiser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.util.ALog;

public class MoveToChannelActivity extends FragmentActivity implements SelectChannelCallback, ErrorDialog.ErrorDialogFragmentListener {
    private static final ALog LOG = new ALog("MoveToChannelActivity");
    private String auraId;
    private SelectChannelFragment selectChannelFragment;
    private String selectedChannelId;
    /**
     * Set from the myaurasMoveChannel extra; it chooses a broadcast over setResult when Done is
     * pressed.
     */
    private boolean isFromMyAuras = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentatix_moveto_channel);
        auraId = getIntent().getStringExtra("auraid");
        String initialChannelId = getIntent().getStringExtra("channelId");
        if(getIntent().getBooleanExtra("myaurasMoveChannel", false))
            isFromMyAuras = true;

        // After a configuration change the fragment manager restores the fragment under tag
        // detail, so only a missing fragment is created and given the aura id and initial channel
        // id as arguments.
        selectChannelFragment = (SelectChannelFragment) getSupportFragmentManager().findFragmentByTag( "detail" );
        if( selectChannelFragment == null ) {
            selectChannelFragment = new SelectChannelFragment();
            selectChannelFragment.setCallback( this );
            Bundle bundle = new Bundle();
            bundle.putString( "auraid", auraId );
            bundle.putString( "channelId", initialChannelId );
            selectChannelFragment.setArguments( bundle );
            getSupportFragmentManager().beginTransaction().add( R.id.rentatix_moveaura_channel, selectChannelFragment, "detail" ).commit();
        } else {
            // A restored fragment is also handed this activity through setCallback, so choices
            // reach the current activity instance.
            selectChannelFragment.setCallback( this );
        }

        TextView backButton = (TextView)this.findViewById(R.id.rentatix_moveaura_back);
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        });

        TextView doneButton = (TextView)this.findViewById(R.id.rentatix_moveaura_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoveChannelDone();
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOG.debug("onactivityresult");
        // Only a successful result with request code 2002 is handled; its channelId extra is
        // passed to the fragment's onChannelCreated.
        if (requestCode == 2002 && resultCode == RESULT_OK ) {
            LOG.debug("return from create channel");
            selectChannelFragment.onChannelCreated(data.getStringExtra("channelId"));
        }

    }

    @Override
    public void onChannelChosen(String channelId, Object thing) {
        LOG.debug("onChannelChosen callback return channelId " + channelId);
        // A null id leaves the earlier choice in place.
        if( channelId != null )
            selectedChannelId = channelId;
    }

    private void onMoveChannelDone() {
        // With nothing chosen, Done only logs an error and the activity stays open.
        if( selectedChannelId == null ) {
            LOG.error("selected channel is null");
        } else {
            LOG.debug("onMoveChannelDone " + selectedChannelId );

            Intent intent = new Intent();
            // Both paths carry the same channelId and auraid extras; only the delivery differs: a
            // local broadcast with the movetochannel action, or RESULT_OK to the caller.
            if( isFromMyAuras ) {
                intent.setAction("com.rentatix.rentatix.movetochannel");
                intent.putExtra("channelId", selectedChannelId);
                intent.putExtra("auraid",auraId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                intent.putExtra("channelId", selectedChannelId);
                intent.putExtra("auraid",auraId);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    public void onErrorClick() {
        // Dismissing the error dialog closes the whole screen.
        finish();
    }

}
