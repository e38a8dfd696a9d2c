/*
 * Shows one channel's details screen. It first gets the service objects and sends a non-user
 * session to a login screen. Otherwise it loads, in parallel, the channel record, its thumbnail,
 * like info, aura count, subscription state and a paged grid of aura ids. Each service call
 * answers through a ResultHandler that stores the result in a field or map and then posts a view
 * update through the main-thread handler, mostly after 100 ms. The grid adapter fetches missing
 * aura names and thumbnails as cells are drawn, and the owner gets controls to delete or move
 * auras and switch privacy.
 */
package com.rentatix.rentatix4.organiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginOptionActivity;
import com.rentatix.rentatix4.util.AuthHelper;
import com.rentatix.rentatix4.util.CustomAlertDialog;
import com.rentatix.rentatix4.util.FragmentBackPressedListener;
import com.rentatix.rentatix4.util.ImageHelper;
import com.rentatix.rentatix4.util.StringConverter;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.ChannelSubscriptionInfo;
import com.rentatix.aurasmasdk.EditService;
import com.rentatix.aurasmasdk.LikeInfo;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.QueryOptions;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.RelationService;
import com.rentatix.aurasmasdk.RemoveService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *	Channel Info Activity
 *
 */
public class ChannelInfoActivity extends FragmentActivity implements FragmentBackPressedListener
{
	/**
	 * Key for both the launching intent's extra and the saved-state bundle; the move screen is
	 * sent and answers with the same literal "channelId".
	 */
	static final String CHANNEL_ID_KEY = "channelId";
	/**
	 * Saved-state keys for the two flags that onBackPressed turns into a result code, so they
	 * survive the recreate that follows login.
	 */
	private static final String LOGGED_IN_KEY = "justLoggedIn";
	private static final String EDITED_KEY = "Edited";

	private static final String GUEST_USERNAME_KEY = "guestUsername";

	/**
	 * Action of the local broadcast sent after a subscription change succeeds; its single extra is
	 * keyed by NEW_SUBSCRIPTION or NEW_UNSUBSCRIPTION, and its value is the channel id.
	 */
	public static final String SUBSCRIPTION_CHANGED = "subscriptionChanged";
	public static final String NEW_SUBSCRIPTION = "newSubscription";
	public static final String NEW_UNSUBSCRIPTION = "newUnsubscription";
	
	/**
	 * Request code for the login screen, matched in onActivityResult.
	 */
	private static final int LOGIN_ACTIVITY = 321;

	private static final ALog LOG = new ALog( "ChannelInfoActivity" );

	/**
	 * Created in onCreate with the current looper, which is the main one, so every runnable posted
	 * here may touch views.
	 */
	private Handler handler;
    private QueryService queryService;
    private RelationService relationService;
    private SocialService socialService;
    private SyncService syncService;
    private AuthService authService;
    private RemoveService removeService;
    private EditService editService;

    // this is controlled by editChannelInfoButton
	private volatile boolean inEditMode;
	/**
	 * Set while an aura preview dialog is being shown so a second tap does not open another;
	 * cleared in onResume and fragmentBecameLive.
	 */
	private boolean channelInfoIsHidden;

	private String channelId;
	/**
	 * Name of the account in use before login; setOwner compares the owner name against it.
	 */
	private String guestUsername;
	
	private Channel channel;
	private LikeInfo likeInfo;
	private boolean isSubscribed;
	private boolean hasJustLoggedIn;
	private boolean hasEdited;

	/**
	 * Last privacy applied to the toggle, used to put the toggle back when a privacy change fails.
	 */
	private ChannelPrivacy currentPrivacy;
	/**
	 * True only while setPrivacyButton sets the toggle from code, so the change listener can
	 * ignore that change.
	 */
	private boolean updatingPrivacyToggle;

	/**
	 * Aura id to thumbnail and aura id to aura record; filled by service callbacks and read by the
	 * grid adapter, which shows blank cells until the entries exist.
	 */
	private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<String,Bitmap>(  );
	private Map<String, Aura> auraMap = new ConcurrentHashMap<String,Aura>(  );
	
	/**
	 * Holds only aura ids; each cell's name and image come from auraMap and thumbMap.
	 */
	private ArrayAdapter<String> auraAdapter;
	/**
	 * Paging state: gettingAuras blocks a second page request while one is running, and
	 * gotAllAuras stops further requests once a short page arrives.
	 */
	private volatile boolean gettingAuras;
	private volatile boolean gotAllAuras;

	/**
	 * Id of the single thumbnail and the single aura record currently being fetched; each new
	 * request overwrites it, and its callback clears it.
	 */
	private volatile String currentThumbQueryId;
	private volatile String currentAuraQueryId;


	/**
	 * Stays null until the receiver sees a change; a reconnect only recreates the screen when the
	 * previous state was DISCONNECTED.
	 */
	private State connectionState;

	/**
	 * Tracks network changes while the screen is resumed. A broadcast without extras is ignored. A
	 * connected active network after a recorded disconnect recreates the activity so every load
	 * runs again.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final Bundle extras = intent.getExtras();
        	if (extras != null) {
				final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.getState() == State.CONNECTED) {
					// Example: state null then CONNECTED gives no recreate; DISCONNECTED then
					// CONNECTED recreates once and records CONNECTED.
					if (State.DISCONNECTED.equals(connectionState)) {
						// ok, we have internet again, we need to recreate!
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								recreate();
							}						
						});
					}
					connectionState = State.CONNECTED;
				}
				else if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
					connectionState = State.DISCONNECTED;
				}
			}
        }
	};

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        handler = new Handler( Looper.myLooper() );
        
        // All seven services come from the same context holder; if any one throws, the screen
        // closes before a layout is set.
        try {
        	queryService = QueryService.getService( RentatixContextHolder.getRentatixContext( this ) );
        	relationService = RelationService.getService( RentatixContextHolder.getRentatixContext( this ) );
        	socialService = SocialService.getService( RentatixContextHolder.getRentatixContext( this ) );
        	syncService = SyncService.getService( RentatixContextHolder.getRentatixContext( this ) );
        	authService = AuthService.getService( RentatixContextHolder.getRentatixContext( this ) );
        	editService = EditService.getService( RentatixContextHolder.getRentatixContext( this ) );
        	removeService = RemoveService.getService( RentatixContextHolder.getRentatixContext(this));
        } catch ( RentatixException e ) {
        	LOG.error("getService failed:", e);
        	finish();
        	return;
		}

        setContentView( R.layout.rentatix_channel_info_tab );
        
        // Any state other than a full user goes to login before anything is loaded; the guest name
        // is kept for the setOwner check after the recreate.
        if (!authService.getState().equals( AuthState.User )) {
        	// go to login...
        	guestUsername = AuthHelper.getUpgradeUsername( this );
        	Intent loginOptionIntent = new Intent( this, LoginOptionActivity.class );
        	startActivityForResult( loginOptionIntent, LOGIN_ACTIVITY );
        } else {
	        // Saved state wins over the intent. With neither a saved id nor an intent extra, setup
	        // stops here, so no adapter, listeners or loads exist.
	        if (savedInstanceState != null){
	        	channelId = savedInstanceState.getString( CHANNEL_ID_KEY );
	        	hasJustLoggedIn = savedInstanceState.getBoolean( LOGGED_IN_KEY );
	        	hasEdited = savedInstanceState.getBoolean( EDITED_KEY );
	        	guestUsername = savedInstanceState.getString( GUEST_USERNAME_KEY );
	        } else {
	        	if (getIntent() != null && getIntent().hasExtra( CHANNEL_ID_KEY )) {
	        		channelId = getIntent().getStringExtra( CHANNEL_ID_KEY );
	        	} else {
	        		return;
	        	}
	        }
	        
	        GridView gv = (GridView) findViewById( R.id.rentatix_aurasGridView );
			
			// Adapter whose cells are inflated from the grid cell layout or reused from
			// convertView, so every branch below sets or clears each view it touches.
			auraAdapter = new ArrayAdapter<String>(this, R.layout.rentatix_grid_cell) 
			{
				@Override
				@NonNull
				public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
					ViewGroup v;
					if (convertView == null) {
						v = (ViewGroup) LayoutInflater.from(ChannelInfoActivity.this)
								.inflate(R.layout.rentatix_grid_cell, parent, false);
					} else {
						v = (ViewGroup) convertView;
					}	
					// A null id gets an untouched cell returned.
					final String auraId = getItem(position);
					if (auraId != null) {
	            		if (auraMap.containsKey( auraId )){
	            			TextView tv = (TextView) v.findViewById( R.id.rentatix_grid_cell_text );
	            			tv.setText( auraMap.get( auraId ).getName() );
            				v.setOnClickListener( new View.OnClickListener() {
   								@Override
   								public void onClick(View view) {
   									showAuraImageDetails( auraId ); 
    							}
							} );
	            		} else {
	            			// Only one aura fetch is tracked at a time. A cell whose aura is
	            			// already in flight starts no second fetch. Any other missing aura starts a
	            			// fetch. Every missing aura has its name and click listener cleared, since convertView
	            			// may be a recycled cell.
	            			if (!auraId.equals( currentAuraQueryId )) {
	            				getAura( auraId );
	            			}
	            			v.setOnClickListener( null );
	            			TextView tv = (TextView) v.findViewById( R.id.rentatix_grid_cell_text );
	            			tv.setText( "" );
	            		}
	
	            		// The image is cleared before a missing thumbnail is requested, so a
	            		// recycled cell does not show another aura's picture; the fetch is skipped
	            		// if this id is already in flight.
	            		if (thumbMap.containsKey( auraId )) {
	            			((ImageView) v.findViewById( R.id.rentatix_grid_cell_image )).setImageBitmap( thumbMap.get( auraId ) );
	            			v.findViewById( R.id.rentatix_grid_cell_image ).setVisibility( View.VISIBLE );
		            	} else {
		            		((ImageView) v.findViewById( R.id.rentatix_grid_cell_image )).setImageBitmap( null );
		            		if (!auraId.equals( currentThumbQueryId )) {
		            			getThumbnail(auraId, false);
		            		}
		            	}
	            		
	            		// Delete and move controls appear only in edit mode, and their listeners
	            		// are bound to this cell's current aura id.
	            		if (inEditMode) {
	            			v.findViewById(R.id.rentatix_explore_edit_delete).setVisibility(View.VISIBLE);
	            			v.findViewById(R.id.rentatix_explore_edit_move).setVisibility(View.VISIBLE);
	            			v.findViewById(R.id.rentatix_explore_edit_move).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startMoveAura(auraId);
								}
							});
	            			v.findViewById(R.id.rentatix_explore_edit_delete).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									askDeleteAura(auraId);
								}
							});
	            		} else {
	            			v.findViewById(R.id.rentatix_explore_edit_delete).setVisibility(View.GONE);
	            			v.findViewById(R.id.rentatix_explore_edit_move).setVisibility(View.GONE);
	            		}
	            		
	            		// pre-fetch more auras before the user gets to the end!
	    				if (position == getCount()-1 && !gotAllAuras && !gettingAuras) {
	    					getAurasForChannel(getCount());		
	    				}						
					}
					return v;
				}
			};
					
			gv.setAdapter( auraAdapter );
			gv.setNumColumns( 3 );
			
			final ToggleButton likeButton = (ToggleButton)  findViewById(R.id.rentatix_channel_info_like);
			likeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 					
					// Disabled until the like call answers, which stops double taps from sending
					// two requests; enableLike or setLikes turns it back on.
					likeButton.setEnabled( false ); 		
					likeOrUnlikeChannel( );
				}
			});
			
			findViewById(R.id.rentatix_channel_info_share).setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					shareChannel();
  				}
  			});
			
			findViewById(R.id.rentatix_channelinfo_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			// Edit Channel button
			findViewById(R.id.rentatix_edit_channelinfo_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Flipping the mode only changes the button text; the cells pick up the change
					// when the adapter redraws after 100 ms.
					inEditMode = !inEditMode;   
    				((TextView) view).setText( inEditMode ? R.string.rentatix_done : R.string.rentatix_edit );
    				if (auraAdapter != null) {
    					handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								auraAdapter.notifyDataSetChanged();
							}
    					}, 100L);
    				}
				}
			});
			
			// All first loads start together after 100 ms and finish in any order, each updating
			// its own part of the screen.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					getAurasForChannel(0);
					getThumbnail( channelId, true );
 					getChannel(  );
 					getLikes(  false );
 					getAurasCount( 0 );
 					// Starts the subscription paging with an empty list, which sets the first skip
 					// to 0.
 					getSubscribedChannels( new ArrayList<ChannelSubscriptionInfo>(0) );
				}
			}, 100L);
        }
    }
    
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
    	super.onSaveInstanceState( outState );
    	// The id is read from the intent, which still holds it on the login path where onCreate
    	// never assigns channelId, yet the recreated screen needs it.
    	outState.putString( CHANNEL_ID_KEY, getIntent().getStringExtra( CHANNEL_ID_KEY ) );
    	outState.putBoolean( LOGGED_IN_KEY, hasJustLoggedIn );
    	outState.putBoolean( EDITED_KEY, hasEdited );
    	outState.putString( GUEST_USERNAME_KEY, guestUsername);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	channelInfoIsHidden = false;
        // Registered here and removed in onPause, so the receiver only acts while the screen is in
        // front; unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is logged.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    @Override
    public void onPause()
    {
    	try {
    		unregisterReceiver(connectivityReceiver);
        }
        catch (IllegalArgumentException ex) {
            LOG.error("Error calling unregisterReceiver on broadcast receivers", ex);
        }
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        // A login outranks an edit: with both flags set the caller gets 331, with only the edit
        // flag 341, otherwise RESULT_OK.
        int result = RESULT_OK;
        if (hasJustLoggedIn) {
        	result = 331;
        } else if (hasEdited) {
        	result = 341;
        }
        setResult( result );
        
    	super.onBackPressed();
    }
    
    // show the aura preview dialog
    private synchronized void showAuraImageDetails(final String auraId){
    	if (!channelInfoIsHidden) {
    		channelInfoIsHidden = true;
    		runOnUiThread(  new Runnable() {
				
				@Override
				public void run() {
					Aura aura = auraMap.get( auraId );
					
					// If the aura record has not loaded yet, the dialog gets a null channel id; a
					// missing thumbnail also passes as null.
					AuraPreviewDialogFragment dialog = AuraPreviewDialogFragment.newInstance( auraId, aura == null? null : aura.getChannelId(), thumbMap.get( auraId ), true );
					dialog.show( getSupportFragmentManager(), "AuraPreview" );
				}

			});
    	}

    }
    
    
    // shows or hides the auras loading spinner
	private void setSpinnerVisibility( final int visibility ){
		// Runs on the UI thread so service callbacks can call it; the null check covers a layout
		// without the placeholder.
		runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				if (findViewById(R.id.rentatix_channel_info_auras_loading_placeholder) != null)
						findViewById( R.id.rentatix_channel_info_auras_loading_placeholder ).setVisibility( visibility );
			}
		} );
		
	}

	/**
	 * Posting through the main handler lets callbacks from any thread request a grid redraw.
	 */
	private void notifyAdapterOfDataChange() {
		if (auraAdapter != null) {
 			// this post delay is a complete pile of hack
			handler.postDelayed( new Runnable() {
				@Override
				public void run() {
 					auraAdapter.notifyDataSetChanged();
				}	       					
			}, 100L );		
		}		
	}

/**
 * 	get Auras for channel - this is called upon first navigating to the channelInfo tab, else only when a user scrolls to the end of the gridview
 */
	
	private void getAurasForChannel(final int skip) {
		// Nothing is requested without a channel id. Each call asks for a page of 20 ids starting
		// at skip and adds them to the adapter.
		if (channelId != null) {

			setSpinnerVisibility(View.VISIBLE);
			
        	gettingAuras = true;
        	
        	try {
        		ListOptions listOptions = new ListOptions(false, true, false, 20, skip);        	
	        	relationService.listAurasForChannel(channelId, listOptions , 
	        			new ResultHandler<List<String>>(){
		        			@Override
		        			public void handleResult(final List<String> results, Throwable exception) {
		        				// The loading flag is cleared before the result is checked, so a
		        				// failed page can be asked for again when the last cell is
		        				// redrawn.
		        				gettingAuras = false;
		        				setSpinnerVisibility(View.GONE);
		        			
		        				if( exception != null ){
		        					LOG.error("getAuras failed:", exception);
		        					ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_auras_get_failed, exception );
		        				} else {
		        					// A page of fewer than 20 ids, for example 7, marks the end; a
		        					// full page of 20 leaves paging open, so a total that is a
		        					// multiple of 20 ends with one empty page.
		        					gotAllAuras = (results.size() == 20) ? false : true;
	        						if (auraAdapter != null) {
	        							runOnUiThread(new Runnable() {
											@Override
											public void run() {
			        		        			// ArrayAdapter must be changed on the UI thread,
			        		        			// hence runOnUiThread before addAll.
			        		        			auraAdapter.addAll( results );
			        		        			notifyAdapterOfDataChange();
						        			}
	        							});
	
		        			}
		        		}
        			}
		        });
        	} catch (RentatixException e){
	        	LOG.error("Failed to Auras for channel, errorType: ", e);
        	}
        }
	}
	
/**
 * 	Get the thumbnail for an aura or for the channel itself
 */
	private void getThumbnail(final String id, final boolean isChannelThumb) {
		// The in-flight id is set before the call so getView does not start a duplicate while this
		// one runs.
		currentThumbQueryId = id;

        try {        	        		
        	final ResultHandler<Bitmap> handler = 	new ResultHandler<Bitmap>() {
        		@Override
        		public void handleResult(Bitmap result, Throwable exception) {
        			currentThumbQueryId =  null;
        			if( exception != null ){ 
        				LOG.error("getThumbnail failed:", exception);
        			} else {
        				// The channel's own thumbnail becomes the round header icon; aura
        				// thumbnails go into thumbMap and trigger a grid redraw.
        				if( isChannelThumb  ){
        					setMainImage(result);
        				} else {
        					thumbMap.put( id, result );
        					notifyAdapterOfDataChange();
        				}
        			}
        		}
        	};

       		queryService.getThumbnail(id,  null, handler);        	
        } catch (RentatixException e) {
        	LOG.error("Failed to get thumbnail, errorType: ", e);
        	// Clearing the id after a synchronous failure lets the next getView try again.
        	currentThumbQueryId = null;
        	}
	}
	
	private void getAura(final String id) {
		// The callback clears the id on success and failure alike; a failure leaves auraMap
		// unchanged, so the next redraw of that cell fetches again.
		currentAuraQueryId = id;
        try {        	        		
        		queryService.getAura(id,  null, 
    				new ResultHandler<Aura>() {
    			@Override
    			public void handleResult(Aura result, Throwable exception) {
    				currentAuraQueryId = null;
    				if( exception != null ){ 
    					LOG.error("getAura failed:", exception);
        			} else {
        				auraMap.put( id, result );
        				notifyAdapterOfDataChange();
        			}
        		}
        	});
        	
        } catch (RentatixException error) {
        	LOG.error("Failed to Aura, errorType: ", error);
        	}
	}

/**
 * 	Load Channel details
 */

	private void getChannel( ){
         // On success the channel is stored, the owner check runs and the description, name and
         // privacy toggle are filled; failure at call time or in the callback shows an error
         // dialog.
         try {        	        		
         	queryService.getChannel( channelId, 
         		null, 
		            new ResultHandler<Channel>(){
		        		@Override
		        		public void handleResult(Channel result, Throwable exception) {  
		        			if( exception != null ){ 
		        				LOG.error("getChannel failed:", exception);
			                    ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_channel_get_failed, exception );
		        			} else {
		        				channel = result;
		        				checkWhetherChannelIsOurs(result.getOwnerId(), result.isDefaultChannel());
			                    setupFromChannel( channel );
		        			}
		        		}
	        		}
         	);
         	
         } catch (RentatixException e) {
        	LOG.error("Failed to channel, errorType: ", e);
			ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_channel_get_failed, e );
        }
	}
	
	/**
	 * bypassCache is false for the first load and true after a like or unlike, so the count read
	 * back includes the change.
	 */
	private void getLikes(boolean bypassCache) {
		ResultHandler<LikeInfo> resultsHandler = new ResultHandler<LikeInfo>() {
			@Override
			public void handleResult(LikeInfo result, Throwable exception) {
				if(exception != null){
					LOG.error("getLikes failed:", exception);
				} else {
					likeInfo = result;
					setLikes(  );	
				}
			}
		};
		
		socialService.channelLikes(channelId, new QueryOptions( bypassCache ), resultsHandler );
	}
	
	/**
	 * A null owner id leaves the screen as it is. Another user's channel fetches the owner's name.
	 * The signed-in user's own channel shows the privacy toggle, hides subscribe, shows the edit
	 * button and labels the owner with the "me" string.
	 */
	private void checkWhetherChannelIsOurs( String ownerId, final boolean isDefaultChannel ) {
		if (ownerId != null) {
			if (!ownerId.equals( authService.getUserId() )) {
				getOwner( ownerId );
			} else {
 				// this post delay is a complete pile of hack
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ToggleButton tgb = (ToggleButton) findViewById( R.id.rentatix_channel_public_private );

						// can't set the default channel to private or subscribe to ourselves
						tgb.setEnabled( !isDefaultChannel );
						tgb.setVisibility( View.VISIBLE );
						findViewById( R.id.rentatix_channel_info_subscribe ).setVisibility( View.GONE );
						findViewById( R.id.rentatix_edit_channelinfo_button ).setVisibility( View.VISIBLE );
						setOwner( getString( R.string.rentatix_me ));
					}}, 100L);								
			}
		}
	}
	
	private void getOwner(String ownerId) {
        try {        	        		
        	queryService.getOwner(ownerId,  null, 
    				new ResultHandler<Owner>() {
    			@Override
    			public void handleResult(Owner result, Throwable exception) {
    				if( exception != null ){ 
    					LOG.error("getOwner failed:", exception);
        			} else {
    					setOwner( result.getName() );
        			}
        		}
        	});
        	
        } catch (RentatixException error) {
        	LOG.error("Failed to getOwner, errorType: ", error);
        	}
		
	}

	/**
	 * Counts auras by reading pages of 100 ids and recursing while pages are full. Example: 250
	 * auras give calls at skip 0, 100 and 200, and the last page of 50 yields 200 + 50 = 250. A
	 * count of exactly 200 needs a third call returning 0.
	 */
	private void getAurasCount(final int skip) {

		try {
			final ListOptions listOptions = new ListOptions( false, false, false, 100, skip);
			relationService.listAurasForChannel(channelId, listOptions,
					new ResultHandler<List<String>>(){
						@Override
						public void handleResult(List<String> result, Throwable exception) {
							if( exception != null ){
								LOG.error("getAuras (count) failed:", exception);
							} else {
								if( result.size() != 100 ){
									final int c = skip + result.size();
									setAuraCount( c );
								} else {
									getAurasCount( skip + result.size() );
								}
							}
						}
					}
			);
		}
		catch ( RentatixException e ) {
			LOG.error("Failed to Auras for channel (count), errorType: ", e);
		}
	}

	/**
	 * Collects every subscribed channel into one list by pages of 100, using the list's current
	 * size as the next skip, then decides isSubscribed once the last short page arrives.
	 */
	private void getSubscribedChannels( final List<ChannelSubscriptionInfo> subscriptionInfoList ) {
		try {
			ListOptions listOptions = new ListOptions( false, false, false, 100, subscriptionInfoList.size() );
			socialService.listSubscribed( listOptions, 
				new ResultHandler<List<ChannelSubscriptionInfo>>(){
					
					@Override
					public void handleResult( List<ChannelSubscriptionInfo> result, Throwable exception ) {
						if( exception != null ){
							LOG.error("getSubscribed failed:", exception);
						}else {
							subscriptionInfoList.addAll( result );
							// A full page may have more after it, so the same list is passed on; a
							// failure at any page logs and leaves the subscribe button in its
							// layout state.
							if (result.size() == 100) {
								getSubscribedChannels( subscriptionInfoList );
							} else {
								isSubscribed = isSubscribed( subscriptionInfoList );
								runOnUiThread( new Runnable() {
								
									@Override
									public void run() {
										setupFollowing(  );
									}
								}
							);
							}
						}
					}
			}
		);
		}
		catch ( RentatixException e ) {
			LOG.error("getSubscribedChannels failed:", e);
		}
		
	}

	/**
	 * Linear scan matching this channel's id against each subscription's id; an empty list gives
	 * false.
	 */
	private boolean isSubscribed( List<ChannelSubscriptionInfo> subscriptionInfoList ) {
		for (ChannelSubscriptionInfo info : subscriptionInfoList) {
			if (channelId.equals( info.getId() )) {
				return true;
			}
		}
		return false;
	}
	

/**
 * 	UI functions to display info fetched earlier 
 */	
	private void setMainImage(Bitmap icon) {
		// The circular drawable is built on the calling thread and only the view changes are
		// posted.
		final RoundedBitmapDrawable roundedIcon =  ImageHelper.createCircularBitmapDrawable( this, icon, true );
		
		// this post delay is a complete pile of hack
		handler.postDelayed (new Runnable() {
			@Override
			public void run() {
				ImageView iv = (ImageView) findViewById(R.id.rentatix_channel_info_icon);
				iv.setImageDrawable( roundedIcon );
				iv.setVisibility( View.VISIBLE );
				findViewById( R.id.rentatix_channel_info_loading_placeholder ).setVisibility( View.GONE );
				findViewById( R.id.rentatix_channel_info_right_button_layout ).setVisibility( View.VISIBLE );
			}
		}, 100L);
	}
	
	private void setOwner(final String ownerPlusThreeDots) {
		// If the owner name equals the pre-login guest name, the screen closes through
		// onBackPressed, so the result code is still set, instead of showing the name.
		if (guestUsername != null && guestUsername.equals( ownerPlusThreeDots )) {
 			// this post delay is a complete pile of hack
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					onBackPressed();
				}}, 100L);
		} else {
 			// this post delay is a complete pile of hack
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					((TextView) findViewById( R.id.rentatix_channel_info_author_name )).setText(ownerPlusThreeDots);
					findViewById( R.id.rentatix_channel_info_author_layout ).setVisibility( View.VISIBLE );
				}}, 100L);
		}
	}

	private void setLikes( ) {
		// this post delay is a complete pile of hack
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The helper returns two strings: the first goes into the count view, the second
				// into the label beside it.
				Pair<String,String> stringPair = StringConverter.likesStrings( ChannelInfoActivity.this, likeInfo.getCount() ) ;
				TextView tv = (TextView) findViewById( R.id.rentatix_channel_info_likes_tv );
				tv.setText( stringPair.first );
				tv.setVisibility( View.VISIBLE );
				((TextView) findViewById( R.id.rentatix_channel_info_likes_text_tv )).setText( stringPair.second );
				findViewById( R.id.rentatix_channel_info_likes_text_tv ).setVisibility( View.VISIBLE );
				ToggleButton tgb = ((ToggleButton) findViewById( R.id.rentatix_channel_info_like ));				
				// Checked shows whether the current user has liked the channel; enabling here also
				// ends the disabled state set by a tap.
				tgb.setChecked( likeInfo.isByUser() );
				tgb.setEnabled( true );
		}}, 100L);
	}

/**
 * 	Channel details that are not dependent on whether it's public/private or who owns it
 */
	private void setupFromChannel( final Channel channel ) {
		// A null channel leaves the header as it is.
		if( channel != null ){
			// this post delay is a complete pile of hack
			handler.postDelayed( new Runnable(  ) {
				
				@Override
				public void run() {
					//Descrpition
					if( channel.getDescription() != null){
						TextView tv = (TextView) findViewById(R.id.rentatix_channel_info_description_tv);
						tv.setText( channel.getDescription() );
					}

					findViewById(R.id.rentatix_channel_info_icon).setVisibility(View.VISIBLE);
					findViewById( R.id.rentatix_channel_info_loading_placeholder ).setVisibility( View.GONE );
					findViewById( R.id.rentatix_channel_info_right_button_layout ).setVisibility( View.VISIBLE );
					
					//Channel Name
					((TextView) findViewById( R.id.rentatix_channel_name )).setText( channel.getName() );
					
					// Only this call passes true for addListener, so the privacy listener is
					// attached once, at first load; later calls from changePrivacy only set state.
					setPrivacyButton(channel.getPrivacy(), true, channel.isDefaultChannel());
				}}, 100L
			);								
		}
	}
	
	private void setAuraCount( final int numAuras ) {
		// this post delay is a complete pile of hack
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Pair<String,String> stringPair = StringConverter.numAurasStrings( ChannelInfoActivity.this, numAuras ) ;
				TextView tv = (TextView) findViewById( R.id.rentatix_channel_info_aura_count );
				tv.setText( stringPair.first );
				tv.setVisibility( View.VISIBLE );
				((TextView) findViewById( R.id.rentatix_channel_info_aura_text_count )).setText( stringPair.second );
				findViewById( R.id.rentatix_channel_info_aura_text_count ).setVisibility( View.VISIBLE );
		}}, 100L);
	}
	
	/**
	 * Only reached after all subscription pages have loaded, so the subscribe button cannot be
	 * used before isSubscribed is known.
	 */
	private void setupFollowing( ) {
		// this post delay is a complete pile of hack
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final ToggleButton button = (ToggleButton) findViewById( R.id.rentatix_channel_info_subscribe );
				button.setEnabled( true );
				button.setChecked( isSubscribed );
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						button.setEnabled( false );
						changeSubscription();
					}});
		}}, 100L);
	}

	private void likeOrUnlikeChannel() {
		// Likes only when like info exists and the user has not liked yet; any other case,
		// including like info not loaded, sends an unlike.
		final boolean isLike = (likeInfo != null && !likeInfo.isByUser());
		
		ResultHandler<String> likeHandler = new ResultHandler<String>() {
			@Override
			public void handleResult(String result, Throwable exception) {
				// The button is re-enabled whether or not the call worked; only success refetches
				// likes with the cache bypassed.
				enableLike();
				if (exception != null) {
					LOG.error("like / unlike failed:", exception);
					ErrorDialog.showErrorDialog( ChannelInfoActivity.this, isLike ? R.string.rentatix_like_failed : R.string.rentatix_unlike_failed, exception );
				} else {
					getLikes( true );
				}
			}
			
		};
		if (isLike) {
			socialService.likeChannel(channelId, likeHandler);
		} else {
			socialService.unlikeChannel(channelId, likeHandler);
		}
	}

	private void enableLike() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				((ToggleButton) findViewById( R.id.rentatix_channel_info_like )).setEnabled( true );
		}}, 100L);
	}

	private void changeSubscription() {
		// The channel id is passed in the first argument when not subscribed and in the second
		// when subscribed, with the other argument null.
		final List<String> ids = Arrays.asList(new String[] {channelId} );
		socialService.editSubscribedPlugin( isSubscribed ?  null : ids, isSubscribed ? ids: null,
				new ResultHandler<Boolean>(  ) {
					
					@Override
					public void handleResult( Boolean result, Throwable exception ) {
						if( exception != null ){
							LOG.error("changeSubscription failed:", exception);
							ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_subscription_error, exception );
						} else {
							// State flips only on success, before the broadcast, so the broadcast
							// carries the new state; a sync follows and the edit flag changes the
							// result code.
							isSubscribed = !isSubscribed;
							sendSubscriptionChangedMessage();
							syncService.syncNow();
							hasEdited = true;
						}
						// The button is re-enabled after success or failure.
						runOnUiThread( new Runnable() {
							
							@Override
							public void run() {
								findViewById( R.id.rentatix_channel_info_subscribe ).setEnabled( true );								
							}
						});
}
					
				}
			);
	}
	
	/**
	 * Broadcast through LocalBroadcastManager, so only receivers inside this app get it.
	 */
	private void sendSubscriptionChangedMessage() {
		Intent intent = new Intent( SUBSCRIPTION_CHANGED );
		intent.putExtra( isSubscribed ? NEW_SUBSCRIPTION : NEW_UNSUBSCRIPTION , channelId );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}

	private void shareChannel() {
		 
	    	try {
				// The share link comes from the service; it reaches launchShareDialog only on
				// success, otherwise an error dialog is shown.
				socialService.shareLinkForChannel( channelId, new ResultHandler<String>() {
									
									@Override
									public void handleResult( final String result, Throwable exception ) {
										if( exception != null ){
											ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_facebook_no_link_to_post, exception );
										} else {
											launchShareDialog(result);
										}
									}
				});
	    	} catch (RentatixException e) { 
				LOG.error("Failed to get socialService, errorType: ", e);
				ErrorDialog.showErrorDialog( this, R.string.rentatix_error_dialog, e );
			}       
	}
	
	private void launchShareDialog(final String result) {
		// Example: share text "Look at" and link L give "Look at L", sent as plain text through a
		// chooser.
		final String textToShare = getString( R.string.rentatix_share_text ) + " " + result;
		Intent sendIntent = new Intent( );
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra( Intent.EXTRA_TEXT, textToShare );
		final Intent chooserIntent = Intent.createChooser( sendIntent, getString( R.string.rentatix_share_dialog_header ));
		runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				startActivity( chooserIntent );
			}
		} );
	}

	/**
	 * Reads the channel again with the cache bypassed and flips the privacy the server reports,
	 * not the toggle's state, then saves it.
	 */
	private void changePrivacy(final View toggleButton) {	
		try {
			queryService.getChannel( channelId, new QueryOptions( true ), new ResultHandler<Channel>(  ) {
				
				@Override
				public void handleResult( final Channel returnChannel, Throwable exception ) {
					if( exception != null ){
						LOG.error("getChannel for privacy failed:", exception);
						ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_privacy_error, exception );
						// Every failure path puts the toggle back through setPrivacyButton, which
						// also re-enables it after the listener disabled it.
						setPrivacyButton( currentPrivacy, false, channel.isDefaultChannel() );
					} else {
						// Example: a server state of Private gives Public; any other state gives
						// Private.
						final ChannelPrivacy newPrivacy = returnChannel.getPrivacy() == ChannelPrivacy.Private ? ChannelPrivacy.Public : ChannelPrivacy.Private;
						
						try {
							editService.editChannel( returnChannel, newPrivacy, new ResultHandler<String>(  ) {
								
							@Override
								public void handleResult( String arg0, Throwable exception ) {
									if (exception != null){
										LOG.error("editService.editChannel failed:", exception);
										ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_privacy_error, exception );
										// On a failed edit the toggle shows the privacy read just
										// before; on success it shows the new one.
										setPrivacyButton( returnChannel.getPrivacy(), false, channel.isDefaultChannel() );
									} else {
									setPrivacyButton( newPrivacy, false, channel.isDefaultChannel() );
									}
								}
							} );
						} catch ( RentatixException e ) {
							ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_privacy_error, e );
		 					setPrivacyButton( currentPrivacy, false, channel.isDefaultChannel() );		
						}
					}
				}
			} );
		} catch ( RentatixException e ) {
            LOG.error("Failed to get channel for privacy, errorType: ", e);
            setPrivacyButton( currentPrivacy, false, channel.isDefaultChannel() );
		}		
	}

	/**
	 * Checked means Public. The guard flag is set around setChecked so the listener does not start
	 * a privacy change for this update. The default channel stays disabled and never gets a
	 * listener.
	 */
	private void setPrivacyButton(final ChannelPrivacy channelPrivacy, final boolean addListener, final boolean isDefault) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final ToggleButton toggleButton = (ToggleButton) findViewById( R.id.rentatix_channel_public_private );
				// the default channel can't be set to private
				toggleButton.setEnabled( !isDefault );
				updatingPrivacyToggle = true;
				toggleButton.setChecked( channelPrivacy == ChannelPrivacy.Public );
				updatingPrivacyToggle = false;
				currentPrivacy = channelPrivacy;
				if (addListener && !isDefault) {
					toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (updatingPrivacyToggle) {
								return;
							}
							buttonView.setEnabled( false );
							changePrivacy( buttonView );
						}});
				}
		}}, 100L);

	}


	/**
	 * Deletion runs only after the user confirms; cancel, back or a touch outside does nothing.
	 */
	private void askDeleteAura(final String auraId) {
		final Runnable deleteAura = new Runnable() {
			
			@Override
			public void run() {
				deleteAura(auraId);
			}
		};
		CustomAlertDialog myAurasDeleteDialog = new CustomAlertDialog( this, R.string.rentatix_sure_delete_aura, deleteAura, null );
        myAurasDeleteDialog.setOkText( android.R.string.ok );
        myAurasDeleteDialog.setCancelText( android.R.string.cancel );
        myAurasDeleteDialog.setCancelable( true );
        myAurasDeleteDialog.setCanceledOnTouchOutside( true );
        myAurasDeleteDialog.show();
	}

	/**
	 * Shows the spinner, reads the aura again with the cache bypassed and hands that record to
	 * removeService. Each failure step hides the spinner and shows the same delete error; success
	 * removes the id from the grid and marks the screen edited.
	 */
	private void deleteAura( final String auraId ) {
		setSpinnerVisibility(View.VISIBLE);
		final ResultHandler<String> deleteResultHandler = new ResultHandler<String>(  ) {
			
			@Override
			public void handleResult( String result, Throwable exception ) {
				if( exception != null ){
					setSpinnerVisibility( View.GONE );
					LOG.error("delete aura failed:", exception);
					ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_delete_failed, exception );
				} else { 
					removeAuraFromGrid( auraId );
					hasEdited = true;
				}
			}
		};
		
		// fetch the aura, then remove it
		ResultHandler<Aura> getResultHandler = new ResultHandler<Aura>(  ) {
			
			@Override
			public void handleResult( Aura result, Throwable exception ) {
				if( exception != null ){
					setSpinnerVisibility( View.GONE );
					LOG.error("getAura for delete failed:", exception);
					ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_delete_failed, exception );
				} else { 
					try {
						removeService.removeAura(result, deleteResultHandler);
					} catch ( RentatixException e ) {
						setSpinnerVisibility( View.GONE );
						LOG.error("delete aura failed:", e);
						ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_delete_failed, e );
					}
				}
			}
		};
		
		try {
			queryService.getAura( auraId, new QueryOptions(true), getResultHandler);
		} catch ( RentatixException e ) {
			LOG.error("getAura for delete failed:", e);
			setSpinnerVisibility( View.GONE );
			ErrorDialog.showErrorDialog( this, R.string.rentatix_delete_failed, e);
		}		
	}

	/**
	 * Runs on the UI thread because the adapter is changed; thumbMap and auraMap keep their
	 * entries for the removed id.
	 */
	private void removeAuraFromGrid( final String auraId ){
		runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				auraAdapter.remove( auraId );
				setSpinnerVisibility( View.GONE );
			}
		} );
	}
	
	/**
	 * 	Move aura between my own channels
	 */

	private void startMoveAura(String auraId) {
		// Request code 2003 is the one onActivityResult treats as a move result; the aura id and
		// current channel id go along so the reply can name both.
		Intent movetoChannelIntent = new Intent( this, MoveToChannelActivity.class );
		movetoChannelIntent.putExtra( "auraid", auraId );
		movetoChannelIntent.putExtra( "channelId", channelId );
		movetoChannelIntent.putExtra( "myaurasMoveChannel", false );
		startActivityForResult( movetoChannelIntent, 2003 );
	}

	/**
	 * Does nothing when either id is null or the target is the current channel. Otherwise it reads
	 * the aura again with the cache bypassed, moves it with editAura and removes it from this grid
	 * on success.
	 */
	public void onChannelToMove( final String channelToMoveTo, final String auraId ) {
		if( auraId != null && channelToMoveTo != null && !channelToMoveTo.equals( channelId ) ){ 
			LOG.debug("on channel to move");
			setSpinnerVisibility( View.VISIBLE );
			final ResultHandler<String> editResultHandler = new ResultHandler<String>() {

				@Override
				public void handleResult(String result, Throwable exception) {
					if (exception != null) {
						setSpinnerVisibility( View.GONE );
						LOG.error("editAura failed:", exception);
						ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_move_error, exception );
					} else {
						removeAuraFromGrid( auraId );
						hasEdited = true;
					}
				}};
			// fetch the aura, then move it
			ResultHandler<Aura> getResultHandler = new ResultHandler<Aura>(  ) {
				
				@Override
				public void handleResult( Aura result, Throwable exception ) {
					if( exception != null ){
						setSpinnerVisibility( View.GONE );
						LOG.error("getAura for move failed:", exception);
						ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_move_error, exception );
					} else { 
						try {
							editService.editAura(result, channelToMoveTo, editResultHandler);
						} catch ( RentatixException e ) {
							setSpinnerVisibility( View.GONE );
							LOG.error("getAura for move aura failed:", e);
							ErrorDialog.showErrorDialog( ChannelInfoActivity.this, R.string.rentatix_move_error, e );
						}
					}
				}
			};
			
			try {
				queryService.getAura( auraId, new QueryOptions(true), getResultHandler);
			} catch ( RentatixException e ) {
				LOG.error("getAura for move failed:", e);
				setSpinnerVisibility( View.GONE );
				ErrorDialog.showErrorDialog( this, R.string.rentatix_move_error, e);
			}				
		} else {
			LOG.debug("same channel, no need to continue");
		}
	}	


	@Override
	public void fragmentBecameLive() {
		// Allows showAuraImageDetails to open another preview.
		channelInfoIsHidden = false;
	}


	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent returnIntent) {
		// from log in screen 
        if (requestCode == LOGIN_ACTIVITY && resultCode == RESULT_CANCELED) {
        	setResult( RESULT_CANCELED );
        	finish();
		} else if (requestCode == LOGIN_ACTIVITY && resultCode == RESULT_OK) {
			
        	hasJustLoggedIn = true;
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recreate();
				}
        	});
		// from move to channel activity 
        } else if (requestCode == 2003 && resultCode == RESULT_OK) {
        	LOG.debug("activity results from move to channel");
			// Reads the reply with the same extra keys startMoveAura sent.
			onChannelToMove( returnIntent.getStringExtra( "channelId" ),
					returnIntent.getStringExtra( "auraid" ));
		}
    }
}
