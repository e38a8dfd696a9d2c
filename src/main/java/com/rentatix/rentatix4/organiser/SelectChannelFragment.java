/*
 * Android fragment that lists the user's owned channels in a single-choice list and reports the
 * chosen channel id, together with the aura id from its arguments, to a SelectChannelCallback.
 * onCreateView reads the arguments and calls setupSelectChannel, which resets state, builds the
 * adapter and schedules fetchChannels. getOwnedChannels pages through channel ids, then getChannel
 * looks each one up while a shared counter, guarded by a lock, counts outstanding replies. When
 * the counter hits zero, showChannelList adds placeholder defaults, sorts the list and checks the
 * initial row. onChannelCreated restarts the whole load with the new channel selected.
 */
package com.rentatix.rentatix4.organiser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.AuthHelper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.ListOptions;
import com.rentatix.aurasmasdk.OwnedService;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SelectChannelFragment extends Fragment
{
	private static final ALog LOG = new ALog(SelectChannelFragment.class.getSimpleName());

	/**
	 * Null means no initial choice was given, so initChannelSelection falls back to the row named
	 * "My Private Auras".
	 */
	private String selectedChannelId = null;
	private String auraId  = null;
	private SelectChannelCallback selectChannelCallback;

	private QueryService queryService;
	private OwnedService ownedService;
	/**
	 * Number of getChannel replies still outstanding; when it drops to zero the list is shown.
	 */
	private Integer numOfChannels = 0;
	/**
	 * Lets showChannelList fill the adapter only once per load; setupSelectChannel resets it.
	 */
	private Boolean channelShowed = false;
	/**
	 * Static, so the lock is shared by every instance of this fragment.
	 */
	private static final Object numChannelsSynchroniser = new Object();
	/**
	 * Keyed by channel id, plus the keys "private" and "public" for placeholders added by
	 * checkDefaultChannels.
	 */
	private Map<String, Channel> channelMap = new ConcurrentHashMap<>();
	private ListView listView;

	private ArrayAdapter<Channel> channelAdapter;
	private Handler handler;


	/**
	 * Must be called before any selection happens, because the callback is invoked without a null
	 * check on clicks, in initChannelSelection and in onChannelCreated.
	 */
	public void setCallback(SelectChannelCallback callback)
	{
		selectChannelCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Bound to the looper of the thread running onCreate; the delayed fetch and adapter
		// refreshes run on it.
		handler = new Handler(Looper.myLooper());
		try
		{
			// If either lookup throws, the services stay null and getOwnedChannels later logs and
			// returns, so the list never loads.
			queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(getContext()));
			ownedService = OwnedService.getService(RentatixContextHolder.getRentatixContext(getContext()));
		}
		catch (RentatixException rentatixException)
		{
			LOG.error("Failed to get services, errorType: ", rentatixException);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fullView = inflater.inflate(R.layout.rentatix_select_channel, container, false);
		// Arguments must be set; "channelId" may be absent, which leaves the default-channel
		// choice to initChannelSelection.
		auraId = getArguments().getString ("auraid");
		String initialChannelId = getArguments().getString("channelId");
		setupSelectChannel(fullView, initialChannelId);

		Button createChannelButton = fullView.findViewById(R.id.rentatix_moveaura_createChannel_button);
		createChannelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCreateNewChannel();
			}
		});

		return fullView;
	}


	private void setupSelectChannel(View moveauraView, String initialChannelId)
	{
		// Clearing the adapter, counter, map and flag lets a second run from onChannelCreated
		// start from an empty list.
		if(channelAdapter != null)
		{
			channelAdapter.clear();
		}
		numOfChannels = 0;
		channelMap.clear();
		channelShowed = false;
		if(initialChannelId != null)
		{
			selectedChannelId = initialChannelId;
		}

		listView = moveauraView.findViewById(R.id.rentatix_select_channel_list);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(final AdapterView<?> adapter, View view, int i, long l)
			{
				// Clicks arriving after the fragment is detached are ignored.
				if(getActivity() != null)
				{
					selectedChannelId = ((Channel)adapter.getItemAtPosition(i)).getId();
					selectChannelCallback.onChannelChosen(selectedChannelId, auraId);
					// Redraws the rows so the check icon moves to the newly chosen row.
					notifyAdapterOfDataChange();
				}
			}
		});

		channelAdapter = new ArrayAdapter<Channel>(getActivity(), R.layout.rentatix_search_cell)
		{
			@Override
			@NonNull
			public View getView(int position, View convertView, @NonNull ViewGroup parent)
			{
				if(getActivity() == null)
				{
					return null;
				}
				LayoutInflater inflater = getActivity().getLayoutInflater();
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.rentatix_channel_select_row, null);
				}

				ImageView checkIcon = convertView.findViewById(R.id.rentatix_channel_selected_icon);
				TextView channelNameText = convertView.findViewById(R.id.rentatix_select_channel_name);
				TextView privacyText = convertView.findViewById(R.id.rentatix_select_channel_privacy);

				Channel channel = getItem(position);
				if (channel == null)
				{
					return convertView;
				}

				String channelName = channel.getName();
				channelNameText.setText(channelName);

				// Public channels get blank text and private ones get the private label; any other
				// privacy value leaves the view's text unchanged.
				if(channel.getPrivacy() == ChannelPrivacy.Public)
				{
					privacyText.setText("    ");
				}
				else if(channel.getPrivacy() == ChannelPrivacy.Private)
				{
					privacyText.setText(R.string.rentatix_private_text);
				}

				// The icon follows the ListView's checked state, set by a single-choice click or
				// by setItemChecked in initChannelSelection.
				if(listView.isItemChecked(position))
				{
					checkIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					checkIcon.setVisibility(View.INVISIBLE);
				}

				return convertView;
			}
		};
		listView.setAdapter(channelAdapter);

		fetchChannels();
	}

	private void fetchChannels()
	{
		if(getActivity() != null)
		{
			// After 50 ms, starts paging with an empty list that gathers ids across pages.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					getOwnedChannels(new ArrayList<String>(0));
				}
			}, 50);
		}
	}

	private void setSpinnerVisibility(final int visibility)
	{
		if(getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(getView() != null && getView().findViewById(R.id.rentatix_select_channel_spinner) != null)
					{
						getView().findViewById(R.id.rentatix_select_channel_spinner).setVisibility(visibility);
					}
				}
			});
		}
	}

	private void getOwnedChannels(final List<String> channelIds)
	{
		if (ownedService == null)
		{
			LOG.error("get channels - services unavailable");
			return;
		}
		try
		{
			setSpinnerVisibility(View.VISIBLE);

			ListOptions listOptions;
			final int pageSize = 100;
			// The count of ids gathered so far is passed as the last argument, so each page
			// continues after the previous one.
			listOptions = new ListOptions(false, false, false, pageSize, channelIds.size());
			ownedService.listChannels(listOptions, new ResultHandler<List<String>>()
			{
				@Override
				public void handleResult(List<String> result, Throwable throwable)
				{
					if (throwable != null)
					{
						setSpinnerVisibility(View.GONE);

						LOG.error("get channels failed:", throwable);
						ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_channels_get_failed, throwable);
					}
					else
					{
						channelIds.addAll(result);
						// A full page means more may follow. For example, 230 channels take three
						// calls with 0, 100 and 200 ids gathered, returning 100, 100 and 30. With
						// exactly 200 channels, a third call returns 0 ids and paging stops.
						if(result.size() == pageSize)
						{
							getOwnedChannels(channelIds);
						}
						else
						{
							// If the fragment is detached, it returns without hiding the spinner.
							if(getActivity() == null || channelAdapter == null)
							{
								LOG.error("get channels - no adapter or Activity");
								return;
							}

							synchronized (numChannelsSynchroniser)
							{
								// The counter is set before any getChannel call, so every reply
								// decrements from the full count.
								numOfChannels = channelIds.size();
							}
							// With no channels, the list is shown at once and still gets the two
							// default placeholders.
							if(numOfChannels == 0)
							{
								showChannelList();
							}
							else
							{
								// Fetch each channel not already in the map
								for(String id : channelIds)
								{
									if(!channelMap.containsKey(id))
									{
										getChannel(id);
									}
								}
							}
						}
					}
				}
			});
		}
		catch (RentatixException rentatixException)
		{
			setSpinnerVisibility(View.GONE);
			LOG.error("Failed to get owned channels, errorType: ", rentatixException);
			ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_channels_get_failed, rentatixException);
		}
	}

	private void initChannelSelection()
	{
		// Stays -1 if no row matches; then nothing is checked and the callback is not called.
		int selectedPos = -1;
		for (int iRow = 0; iRow < channelAdapter.getCount(); iRow++)
		{
			Channel channel = channelAdapter.getItem(iRow);
			// Scanning stops at the first null item.
			if (channel == null)
			{
				return;
			}

			String channelId = channel.getId();
			String channelName = channel.getName();

			// Select default channel if no initialization values were passed in
			if (selectedChannelId == null && channelName.equalsIgnoreCase("My Private Auras"))
			{
				LOG.debug("set to default channel");
				selectedChannelId = channelId;
				selectedPos = iRow;
				break;
			}
			else if (selectedChannelId != null && channelId.equalsIgnoreCase(selectedChannelId))
			{
				// Use initialized values that were passed in
				LOG.debug("set to initialized channel " + selectedChannelId);
				selectedPos = iRow;
				break;
			}
		}

		// On a match, the callback is told, the row is checked, the list scrolls it to the top
		// over 500 ms, and the rows are redrawn.
		if (selectedPos != -1)
		{
			selectChannelCallback.onChannelChosen(selectedChannelId, auraId);
			listView.setItemChecked(selectedPos, true);
			LOG.debug("list set to selection at position " + selectedPos);
			listView.setSelection(selectedPos);
			listView.smoothScrollToPositionFromTop(selectedPos,0,500);
			notifyAdapterOfDataChange();
		}
	}

	private void showChannelList()
	{
		LOG.debug("showchannelist");
		final Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		// The flag matters because both the zero-count path and a failed getChannel request can
		// call this.
		if(!channelShowed)
		{
			channelShowed = true;
			// Placeholders are added to the map before the map is copied into the adapter on the
			// UI thread.
			checkDefaultChannels();
			setSpinnerVisibility(View.GONE);
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					channelAdapter.addAll(channelMap.values());
					// Names compare case-insensitively, so "alpha" sorts before "Beta".
					channelAdapter.sort(new Comparator<Channel>()
					{
						@Override
						public int compare(Channel c1, Channel c2)
						{
							return (c1.getName().compareToIgnoreCase(c2.getName()));
						}
					});
					initChannelSelection();
				}
			});
		}
	}


	/**
	 * Adds a placeholder with id "private" or "public" whenever the map holds no default channel
	 * of that privacy. The public name comes from the persisted user, so user "u" gives "u's
	 * Public Auras".
	 */
	private void checkDefaultChannels()
	{
		// The name "My Private Auras" is what initChannelSelection looks for when no channel id
		// was passed in.
		Channel defaultPrivate = new Channel("private", "", "My Private Auras", 1000, 1000, "", "", "private", true);

		String username = AuthHelper.getPersistedUser(getContext());
		String publicChannelName = String.format("%s's Public Auras", username);
		Channel defaultPublic = new Channel("public", "", publicChannelName, 1000, 1000, "", "", "public", true);

		boolean foundDefaultPrivate = false;
		boolean foundDefaultPublic = false;

		for (Channel channel : channelMap.values())
		{
			if (channel.isDefaultChannel())
			{
				if (channel.getPrivacy() == ChannelPrivacy.Private)
				{
					foundDefaultPrivate = true;
				}
				else if (channel.getPrivacy() == ChannelPrivacy.Public)
				{
					foundDefaultPublic = true;
				}
			}
		}

		if (!foundDefaultPrivate)
		{
			channelMap.put("private", defaultPrivate);
		}
		if (!foundDefaultPublic)
		{
			channelMap.put("public", defaultPublic);
		}
	}

	private void getChannel(final String  id)
	{
		try
		{
			queryService.getChannel(id, null, new ResultHandler<Channel>()
			{
				public void handleResult(Channel result, Throwable throwable)
				{
					// A failed reply still decrements the counter, so the list appears once every
					// reply is in; failed channels are simply missing.
					synchronized (numChannelsSynchroniser)
					{
						numOfChannels--;
						if (throwable != null)
						{
							LOG.error("getChannel failed:", throwable);
						}
						else
						{
							channelMap.put(id, result);
							LOG.debug("getchannel for id " + id + ", name " + result.getName() + "in Thread " + Thread.currentThread().getId());
						}
						if (numOfChannels == 0)
						{
							showChannelList();
						}
					}
				}
			});
		}
		catch (RentatixException rentatixException)
		{
			// If the request cannot be issued, the list is shown with whatever the map holds, and
			// channelShowed stops later replies from adding it again.
			showChannelList();
			LOG.error("Failed to get channel, errorType: ", rentatixException);
		}
	}

	private void notifyAdapterOfDataChange()
	{
		// The 100 ms delay lets the ListView's checked state settle before the rows are redrawn.
		if( channelAdapter != null )
		{
			// post the notification so it is processed on the handler's thread after current operations have completed
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					channelAdapter.notifyDataSetChanged();
				}
			}, 100);
		}
	}

	private void onCreateNewChannel()
	{
		Intent createChannelIntent = new Intent(getActivity(), CreateChannelActivity.class);
		// Started through the activity, so result code 2002 reaches the activity's
		// onActivityResult, not this fragment.
		getActivity().startActivityForResult(createChannelIntent, 2002);
	}

	/**
	 * A null id is ignored. Otherwise the list is rebuilt on the UI thread with the new id
	 * preselected, and the callback is told right away, before the reload finishes.
	 */
	public void onChannelCreated(String channelId)
	{
		LOG.debug("onChannelCreated channelId " + channelId);
		if (channelId != null)
		{
			selectedChannelId = channelId;

			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (getView() != null)
						{
							setupSelectChannel(getView(), selectedChannelId);
						}
					}
				});

				selectChannelCallback.onChannelChosen(selectedChannelId, auraId);
			}
		}
	}
}
