/*
 * Runs the first-launch guide: a swipeable pager of guide pages plus controls that lead to the
 * login screen or, once signed in, to the organiser screen. Login, create-account and skip each
 * open LoginActivity for a result, and a RESULT_OK reply or the Done button goes through
 * checkSubscriptionsAndStartMainActivity. When the launching intent carries a "subscribeChannel"
 * extra, that channel is subscribed first, its name is fetched for a toast and a sync is
 * requested; subscribe failures show an error dialog whose click still continues. The organiser
 * paths meet in startOrganiserActivity, which stores the ShownGuide flag and finishes this
 * activity.
 */
package com.rentatix.aurasmaplugin;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginActivity;
import com.rentatix.rentatix4.organiser.OrganiserFragmentActivity;
import com.rentatix.rentatix4.views.FirstTimeGuideViewPager;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmaplugin.util.ShareUrlHelper;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.Collections;
import java.util.List;

public class FirstTimeGuideActivity  extends Activity implements ErrorDialog.ErrorDialogFragmentListener
{
	private Button mCreateAccountButton;
	private TextView mLoginText;
	private TextView mSkipText;
	private Button mDoneButton;

	/** The maximum number of pages of the guide */
	private final static int MAX_PAGES = 4;
	/**
	 * Used both as the SharedPreferences file name and as the boolean key inside it.
	 */
	public static final String SHOWN_GUIDE = "ShownGuide";
	private final static int LOGIN_ACTIVITY = 1;
	private final static ALog LOG = new ALog("FirstTimeGuideActivity");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_time_guide);

		final FirstTimeGuideViewPager viewPager = (FirstTimeGuideViewPager) findViewById(R.id.viewpager);
		viewPager.setMaxPages(MAX_PAGES);
		viewPager.setBackgroundAsset(R.drawable.rentatix_cityscape);
		final PagerAdapter adapter = new FirstTimeGuidePagerAdapter(this);
		viewPager.setAdapter(adapter);
		mSkipText = (TextView) findViewById(R.id.skip);
		mSkipText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skip passes "JustSkip" instead of the guest and new-user extras, and unlike the
				// other two controls it neither disables the buttons nor writes the ShownGuide
				// flag before launching.
				Intent loginIntent = new Intent(FirstTimeGuideActivity.this, LoginActivity.class);
				loginIntent.putExtra("JustSkip", true);
				ShareUrlHelper.copySubscriptions(getIntent(), loginIntent);
				startActivityForResult(loginIntent, LOGIN_ACTIVITY);
			}
		});
		mDoneButton = (Button) findViewById(R.id.doneButton);
		mLoginText = (TextView) findViewById(R.id.login);
		mLoginText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				showLoginOrRegister(false);
			}
		});
		mCreateAccountButton = (Button) findViewById(R.id.create_account);
		mCreateAccountButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				showLoginOrRegister(true);
			}
		});

		mDoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				 checkSubscriptionsAndStartMainActivity();
			}
		});

		try
		{
			// A User or Guest session needs no login choice, so only Done is shown; any other
			// state keeps the layout's own visibility.
			AuthService authService = AuthService.getService(RentatixContextHolder.getRentatixContext(FirstTimeGuideActivity.this));
			AuthState authState = authService.getState();
			if (AuthState.User.equals(authState) || AuthState.Guest.equals(authState))
			{
				mLoginText.setVisibility(View.GONE);
				mCreateAccountButton.setVisibility(View.GONE);
				mSkipText.setVisibility(View.GONE);
				mDoneButton.setVisibility(View.VISIBLE);
			}
		}
		catch (RentatixException e)
		{
			// A failure here is only logged, leaving the login controls as laid out.
			LOG.error("Error getting service:", e, new Object[0]);
			e.printStackTrace();
		}

		// One second after creation the pager scrolls 200 px over 200 ms, then the end listener
		// scrolls it back to 0 over another 200 ms, 400 ms in all.
		final int FIRST_PAGE_SCROLL_DELAY_MILLIS = 1000;
		final int FIRST_PAGE_SCROLL_DELAY_DURATION = 200;
		final int FIRST_PAGE_SCROLL_DELAY_X = 200;
		Handler handler = new Handler();
		// Briefly nudge the pager to hint that it can be swiped
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewPager, "scrollX", FIRST_PAGE_SCROLL_DELAY_X).setDuration(
						FIRST_PAGE_SCROLL_DELAY_DURATION);
				objectAnimator.addListener(new Animator.AnimatorListener()
				{

					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						final int FIRST_PAGE_SCROLL_DELAY_X_OFFSET = 0;
						ObjectAnimator objectAnimator = ObjectAnimator
									.ofInt(viewPager, "scrollX", FIRST_PAGE_SCROLL_DELAY_X_OFFSET)
									.setDuration(FIRST_PAGE_SCROLL_DELAY_DURATION);
						objectAnimator.start();
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				});
				objectAnimator.start();
			}
		}, FIRST_PAGE_SCROLL_DELAY_MILLIS);

	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Re-enables the controls that showLoginOrRegister disables, so they work again on
		// returning from the login screen.
		mCreateAccountButton.setEnabled(true);
		mLoginText.setEnabled(true);
		mSkipText.setEnabled(true);
	}

	private void showLoginOrRegister(boolean newUser)
	{
		// Disabling buttons to prevent users from clicking twice and going
		// straight to login activity.
		mCreateAccountButton.setEnabled(false);
		mLoginText.setEnabled(false);
		mSkipText.setEnabled(false);

		// commit writes synchronously, so the flag is stored before LoginActivity starts.
		SharedPreferences sharedpreferences = getSharedPreferences(SHOWN_GUIDE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean(SHOWN_GUIDE, true);
		editor.commit();

		Intent loginIntent = new Intent(FirstTimeGuideActivity.this, LoginActivity.class);
		// newUser is true from the create-account button and false from the login link; both ask
		// for the guest option.
		loginIntent.putExtra("showGuestButton", true);
		loginIntent.putExtra("LoginShowNewUser", newUser);
		ShareUrlHelper.copySubscriptions(getIntent(), loginIntent);
		startActivityForResult(loginIntent, LOGIN_ACTIVITY);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Check which request we're responding to
		if (requestCode == LOGIN_ACTIVITY)
		{
			// Make sure the request was successful
			if (resultCode == RESULT_OK)
			{
				// The login screen hands back the channel the guide handed it.
				if (data != null)
					ShareUrlHelper.copySubscriptions(data, getIntent());
				// Runs for every successful login whether or not data came back; a cancelled login
				// leaves the guide on screen with controls re-enabled by onResume.
				checkSubscriptionsAndStartMainActivity();
			}
		}
	}

	private void startOrganiserActivity()
	{
		// Posted to the UI thread because it is also called from the subscribe and channel result
		// handlers, whose thread this code does not fix.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences sharedpreferences = getSharedPreferences(SHOWN_GUIDE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putBoolean(SHOWN_GUIDE, true);
				editor.commit();

				// Dropping the channel extra stops a later call to
				// checkSubscriptionsAndStartMainActivity from subscribing again.
				if (getIntent().hasExtra("subscribeChannel"))
					getIntent().removeExtra("subscribeChannel");
				startActivity(new Intent(FirstTimeGuideActivity.this, OrganiserFragmentActivity.class));
				FirstTimeGuideActivity.this.setResult(RESULT_OK);
				finish();
			}
		};
		runOnUiThread(runnable);
	}

	private void checkSubscriptionsAndStartMainActivity()
	{
		// With no channel extra the organiser opens at once. A null id or the "subscribeFailed"
		// marker goes to the error dialog without contacting the service; for example "abc" is
		// sent as the one-item list ["abc"].
		if (!getIntent().hasExtra("subscribeChannel"))
			startOrganiserActivity();
		else
		{
			final String channelId = getIntent().getStringExtra("subscribeChannel");
			if (channelId == null || "subscribeFailed".equals(channelId))
			{
				showSubscribeError(null);
				return;
			}
			try
			{
				List<String> channelList = Collections.singletonList(channelId);

				// Success continues to getChannelAndShowMessage; a non-null throwable, or a failed
				// service lookup, shows the error dialog instead.
				SocialService.getService(RentatixContextHolder.getRentatixContext(FirstTimeGuideActivity.this))
						.editSubscribedPlugin(channelList, null, new ResultHandler<Boolean>()
						{
							@Override
							public void handleResult(Boolean aBoolean, Throwable throwable)
							{
								if (throwable != null)
								{
									showSubscribeError(throwable);
								}
								else
									getChannelAndShowMessage(channelId);
							}
						});
			}
			catch (RentatixException e)
			{
				showSubscribeError(e);
			}
		}
	}

	private void getChannelAndShowMessage(final String channelId)
	{
		try
		{
			// The lookup only picks the toast: a found channel is named in the subscribe text, a
			// null one gets the no-channel text and a log entry; both then open the organiser.
			QueryService queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(FirstTimeGuideActivity.this));
			queryService.getChannel(channelId, null, new ResultHandler<Channel>()
			{
				@Override
				public void handleResult(final Channel channel, final Throwable throwable)
				{
					FirstTimeGuideActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (channel != null)
								Toast.makeText(FirstTimeGuideActivity.this, String.format(getApplicationContext().getString(R.string.rentatix_channelsubscribetext), channel.getName()),
										Toast.LENGTH_LONG).show();
							else
							{
								Toast.makeText(FirstTimeGuideActivity.this, R.string.rentatix_channelsubscribeNoChanneltext, Toast.LENGTH_LONG)
										.show();
								LOG.error("Error getting channel name!", throwable, new Object[0]);
							}
							startOrganiserActivity();
						}
					});
				}
			});
			// The sync is requested straight after the lookup is issued, without waiting for its
			// result.
			SyncService.getService(RentatixContextHolder.getRentatixContext(FirstTimeGuideActivity.this)).syncNow();
		}
		catch (final RentatixException getChannelError)
		{
			// If either service cannot be obtained the user still gets the no-channel toast and
			// moves on to the organiser.
			FirstTimeGuideActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FirstTimeGuideActivity.this, R.string.rentatix_channelsubscribeNoChanneltext, Toast.LENGTH_LONG).show();
					startOrganiserActivity();
				}
			});
			LOG.error("Error getting the channel information, errorType: " + getChannelError.getErrorType(), getChannelError, new Object[0]);
		}
	}

	private void showSubscribeError(Throwable error)
	{
		// The throwable is null when the channel id was missing or marked failed.
		ErrorDialog.showErrorDialog(FirstTimeGuideActivity.this, R.string.rentatix_error, R.string.rentatix_channelsubscribefailtext, true, error);
	}

	@Override
	public void onErrorClick()
	{
		// A click on the subscribe error dialog still moves on to the organiser.
		startOrganiserActivity();
	}
}
