package com.rentatix.rentatix2.organizer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.ChannelListRequest;
import com.rentatix.rentatix.actions.MoveAuraRequest;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix2.ConfirmDialog;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.views.ActivityHelper;
import com.rentatix.rentatix2.views.GothamButton;
import com.rentatix.rentatix2.views.GothamToggleButton;

import java.util.List;

public class MoveAuraActivity extends Activity
{

   /**
    * Channels are reloaded on every resume, and the public or private toggle filters which channel
    * radio buttons are visible.
    */
   static final Logger logger = new Logger("MoveAuraAct");

   private GothamButton createAuraButton;

   GothamToggleButton publicToggle;

   GothamToggleButton privateToggle;

   RadioGroup channelRadioGroup;

   LinearLayout optionalChannelList;

   Dialog dialog;

   private RadioGroup useChannelRadioGroup;

   LinearLayout useChannelToggleLayout;

   ProgressDialog loadingDialog = null;

   ChannelListRequest channelsTask = null;

   MoveAuraRequest moveTask = null;

   int selectedChannel;

   boolean channelsLoaded = false;

   boolean showPublicChannels = false;

   boolean channelsChanged = false;

   Aura movedAura = null;

   /**
    * Keyed by radio button child index plus 1000; see updateChannelVisibility.
    */
   SparseArray<Channel> channelsById;

   final Animation.AnimationListener leftAnimationListener = new LeftAnimationListener(this);

   final Animation.AnimationListener rightAnimationListener = new RightAnimationListener(this);

   final ResultListener<Boolean> booleanCallback = new BooleanResultCallback(this);

   private final ResultListener<List<Channel>> channelsCallback = new ChannelsResultCallback(this);

   /**
    * Builds the confirmation dialog and stores it in dialog without showing it.
    */
   final void createConfirmDialog(int messageId)
   {
      DialogConfirmListener confirmListener = new DialogConfirmListener(this);
      DialogCancelListener cancelListener = new DialogCancelListener(this);
      dialog = new ConfirmDialog(this, messageId, confirmListener, cancelListener);
   }

   /**
    * Dialog id 100 is the loading dialog from onCreateDialog. The isShowing check avoids
    * dismissDialog throwing for a dialog that was never shown.
    */
   final void dismissLoadingDialog()
   {
      if (loadingDialog != null && loadingDialog.isShowing())
      {
         dismissDialog(100);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      DataManager.initialize(this.getApplicationContext());
      ActivityHelper.prepareWindow(this);

      setContentView(R.layout.rentatix_move_aura);
      ActivityHelper.setTitle(this, R.string.rentatix_move);

      // Null if the launching intent has no "auraBeingMoved" extra.
      movedAura = getIntent().getParcelableExtra("auraBeingMoved");

      channelRadioGroup = (RadioGroup) this.findViewById(R.id.rentatix_optional_channel_radio_group);
      optionalChannelList = (LinearLayout) this.findViewById(R.id.rentatix_optional_channel_list_layout);

      publicToggle = (GothamToggleButton) this.findViewById(R.id.rentatix_create_public_button);
      privateToggle = (GothamToggleButton) this.findViewById(R.id.rentatix_create_private_button);

      // Private is the initial choice, matching showPublicChannels being false. Both are set
      // before the listeners are attached, so neither listener fires for this.
      publicToggle.setChecked(false);
      privateToggle.setChecked(true);

      createAuraButton = (GothamButton) this.findViewById(R.id.rentatix_add_channel_create_aura_button);

      publicToggle.setOnCheckedChangeListener(new PublicToggleListener(this));
      privateToggle.setOnCheckedChangeListener(new PrivateToggleListener(this));
      createAuraButton.setOnClickListener(new CreateAuraClickListener(this));

      Button closeButton = (Button) this.findViewById(R.id.rentatix_finish_move_aura_button);
      closeButton.setOnClickListener(new FinishMoveClickListener(this));

      useChannelToggleLayout = (LinearLayout) this.findViewById(R.id.rentatix_use_channel_toggle_layout);
      useChannelRadioGroup = (RadioGroup) this.findViewById(R.id.rentatix_use_channel_radios);
      useChannelRadioGroup.setOnCheckedChangeListener(new ChannelModeListener(this));
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      DataManager.initialize(this.getApplicationContext());

      // Null until channels are first stored; cleared so stale entries from the last load cannot
      // survive.
      if (channelsById != null)
      {
         channelsById.clear();
      }
      channelRadioGroup.removeAllViews();

      // On the emptied group this only clears the check and sets selectedChannel to -1, so
      // channelsById is not read.
      updateChannelVisibility(showPublicChannels);

      // A fresh channel list is requested on every resume.
      channelsTask = new ChannelListRequest(channelsCallback);
      DataManager.getInstance().execute(channelsTask);
   }

   @Override
   protected void onDestroy()
   {
      // Any pending load or move is cancelled before super.onDestroy(), and the fields are
      // cleared.
      if (channelsTask != null)
      {
         channelsTask.cancel();
         channelsTask = null;
      }
      if (moveTask != null)
      {
         moveTask.cancel();
         moveTask = null;
      }

      super.onDestroy();
   }

   /**
    * Shows only channels matching the chosen privacy and checks the first visible one. If none
    * match, selectedChannel becomes -1.
    */
   final void updateChannelVisibility(boolean showPublic)
   {

      showPublicChannels = showPublic;
      // Cleared first so a selection on a now-hidden channel does not remain checked.
      channelRadioGroup.clearCheck();
      boolean checkedARadio = false;

      for (int i = 0; i < channelRadioGroup.getChildCount(); ++i)
      {
         if (channelRadioGroup.getChildAt(i) instanceof RadioButton)
         {
            // channels are keyed by the radio button's child index plus 1000
            int primaryKey = i + 1000;
            ChannelPrivacy privacy = showPublic ? ChannelPrivacy.PUBLIC : ChannelPrivacy.PRIVATE;
            RadioButton childBtn = ((RadioButton) channelRadioGroup.getChildAt(i));
            childBtn.setVisibility(channelsById.get(primaryKey).getPrivacy() == privacy ? View.VISIBLE
               : View.GONE);
            if (!checkedARadio && channelsById.get(primaryKey).getPrivacy() == privacy)
            {
               childBtn.setChecked(true);
               checkedARadio = true;
            }
         }
      }
      if (!checkedARadio)
      {
         selectedChannel = -1;
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog toReturn = null;
      if (id == 100)
      {
         // Created once and reused on every later show; the user can cancel it.
         if (loadingDialog == null)
         {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(true);
         }
         toReturn = loadingDialog;
      }
      else
      {
         // Any other id is treated as the message resource for an ErrorDialog.
         toReturn = new ErrorDialog(this, id);
      }
      return toReturn;
   }
}
