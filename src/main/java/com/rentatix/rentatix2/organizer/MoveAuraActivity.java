/*
 * Moves an aura, passed in the intent extra auraBeingMoved, to one of the user's channels. Each
 * onResume reloads the channel list, and ChannelsResultCallback turns it into radio buttons whose
 * ids, 1000 plus the channel's index, are also the keys of channelsById. updateChannelVisibility
 * then shows only public or only private channels, as the toggle pair chooses, and checks the
 * first one shown. The finish button asks for confirmation; DialogConfirmListener then sends a
 * MoveAuraRequest for the checked channel with the loading dialog up, and BooleanResultCallback
 * ends the screen with RESULT_OK or shows an error.
 */
package com.rentatix.rentatix2.organizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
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
import com.rentatix.rentatix2.views.GothamRadioButton;
import com.rentatix.rentatix2.views.GothamToggleButton;
import com.rentatix.rentatix4.organiser.CreateChannelActivity;

import java.util.List;

public class MoveAuraActivity extends Activity
{

   static final Logger logger = new Logger("MoveAuraAct");

   private GothamButton createAuraButton;

   GothamToggleButton publicToggle;

   GothamToggleButton privateToggle;

   RadioGroup channelRadioGroup;

   LinearLayout optionalChannelList;

   /**
    * The confirm dialog built last; a new one replaces it on every finish tap with a channel
    * checked.
    */
   Dialog dialog;

   private RadioGroup useChannelRadioGroup;

   LinearLayout useChannelToggleLayout;

   /**
    * Built once by onCreateDialog for id 100 and reused after that.
    */
   ProgressDialog loadingDialog = null;

   ChannelListRequest channelsTask = null;

   MoveAuraRequest moveTask = null;

   /**
    * Id of the channel to move to (1000 plus its index), or -1 when no shown channel is checked.
    */
   int selectedChannel;

   boolean channelsLoaded = false;

   /**
    * Which privacy's channels are shown; kept so a rebuilt list shows the same privacy.
    */
   boolean showPublicChannels = false;

   boolean channelsChanged = false;

   Aura movedAura = null;

   /**
    * Maps a radio button id to its channel; null until the first list arrives.
    */
   SparseArray<Channel> channelsById;

   final Animation.AnimationListener leftAnimationListener = new LeftAnimationListener(this);

   final Animation.AnimationListener rightAnimationListener = new RightAnimationListener(this);

   final ResultListener<Boolean> booleanCallback = new BooleanResultCallback(this);

   private final ResultListener<List<Channel>> channelsCallback = new ChannelsResultCallback(this);

   final void createConfirmDialog(int messageId)
   {
      // Confirming sends the move, while cancelling only drops the dialog reference.
      DialogConfirmListener confirmListener = new DialogConfirmListener(this);
      DialogCancelListener cancelListener = new DialogCancelListener(this);
      dialog = new ConfirmDialog(this, messageId, confirmListener, cancelListener);
   }

   final void dismissLoadingDialog()
   {
      // Does nothing when the loading dialog was never created or is already closed.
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

      // The aura to move, read as a Parcelable extra under auraBeingMoved.
      movedAura = getIntent().getParcelableExtra("auraBeingMoved");

      channelRadioGroup = (RadioGroup) this.findViewById(R.id.rentatix_optional_channel_radio_group);
      optionalChannelList = (LinearLayout) this.findViewById(R.id.rentatix_optional_channel_list_layout);

      publicToggle = (GothamToggleButton) this.findViewById(R.id.rentatix_create_public_button);
      privateToggle = (GothamToggleButton) this.findViewById(R.id.rentatix_create_private_button);

      // The screen starts on private channels, matching showPublicChannels' initial false.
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

      // The map and the buttons are rebuilt on each resume, so a channel made in
      // CreateChannelActivity shows on return.
      if (channelsById != null)
      {
         channelsById.clear();
      }
      channelRadioGroup.removeAllViews();

      // With the group empty this only sets selectedChannel to -1 until the new list arrives.
      updateChannelVisibility(showPublicChannels);

      // A request from an earlier resume is cancelled before a new one starts.
      if (channelsTask != null)
      {
         channelsTask.cancel();
      }
      channelsTask = new ChannelListRequest(channelsCallback);
      DataManager.getInstance().execute(channelsTask);
   }

   @Override
   protected void onDestroy()
   {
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
    * Shows only channels of the chosen privacy and checks the first one shown. Example: private A,
    * public B and private C get ids 1000, 1001 and 1002; with showPublic false, A and C show and A
    * is checked, and with true only B shows and is checked. clearCheck first keeps a channel that
    * is now hidden from staying checked, and when none match, selectedChannel becomes -1.
    */
   final void updateChannelVisibility(boolean showPublic)
   {

      showPublicChannels = showPublic;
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
            // Looked up by child index plus 1000, which matches only because
            // ChannelsResultCallback adds the buttons in list order with those ids.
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
      // 100 is the loading dialog's id; any other id is a string resource shown in an error
      // dialog.
      if (id == 100)
      {
         if (loadingDialog == null)
         {
            loadingDialog = new ProgressDialog(this);
            // Cancelable, so the back key can close it.
            loadingDialog.setCancelable(true);
         }
         toReturn = loadingDialog;
      }
      else
      {
         toReturn = new ErrorDialog(this, id);
      }
      return toReturn;
   }

   /**
    * The list of the user's channels has slid in.
    */
   static final class LeftAnimationListener implements Animation.AnimationListener
   {
      private final MoveAuraActivity move;

      LeftAnimationListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void onAnimationStart(Animation animation)
      {
         move.optionalChannelList.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
         move.useChannelToggleLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
   }

   /**
    * The list of the user's channels has slid out: a new channel is to be made.
    */
   static final class RightAnimationListener implements Animation.AnimationListener
   {
      private final MoveAuraActivity move;

      RightAnimationListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void onAnimationStart(Animation animation)
      {
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
         move.optionalChannelList.setVisibility(View.GONE);
         move.useChannelToggleLayout.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
   }

   /**
    * The aura moved (the screen ends with RESULT_OK) or not (the error shows).
    */
   static final class BooleanResultCallback implements ResultListener<Boolean>
   {
      private final MoveAuraActivity move;

      BooleanResultCallback(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void handleResult(Boolean moved, Throwable error)
      {
         move.moveTask = null;
         move.dismissLoadingDialog();
         // Only TRUE counts as moved; false or null, as with an error, logs it and shows the error
         // dialog.
         if (Boolean.TRUE.equals(moved))
         {
            move.setResult(RESULT_OK);
            move.finish();
         }
         else
         {
            logger.error("The aura did not move", error);
            move.showDialog(R.string.rentatix_error_dialog);
         }
      }
   }

   /**
    * One radio button a channel of the user's, keyed by its index plus 1000, then the privacy chosen shows
    * its channels.
    */
   static final class ChannelsResultCallback implements ResultListener<List<Channel>>
   {
      private final MoveAuraActivity move;

      ChannelsResultCallback(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void handleResult(List<Channel> channels, Throwable error)
      {
         move.channelsTask = null;
         // A failed load leaves the buttons as they were and shows the network error.
         if (channels == null)
         {
            logger.error("The channels did not load", error);
            move.showDialog(R.string.rentatix_networkError);
            return;
         }
         if (move.channelsById == null)
         {
            move.channelsById = new SparseArray<Channel>();
         }
         move.channelRadioGroup.removeAllViews();
         for (int i = 0; i < channels.size(); i++)
         {
            GothamRadioButton button = new GothamRadioButton(move, null);
            // Button id and map key are both 1000 plus the index: the third channel gets 1002,
            // which getCheckedRadioButtonId returns when that button is checked.
            button.setId(1000 + i);
            button.setText(channels.get(i).getName());
            move.channelRadioGroup.addView(button);
            move.channelsById.put(1000 + i, channels.get(i));
         }
         move.channelsLoaded = true;
         // Applies the privacy already chosen to the new buttons and checks the first one shown.
         move.updateChannelVisibility(move.showPublicChannels);
      }
   }

   /**
    * The move is confirmed: the aura goes to the chosen channel.
    */
   static final class DialogConfirmListener implements Runnable
   {
      private final MoveAuraActivity move;

      DialogConfirmListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void run()
      {
         // selectedChannel holds the checked button's id, which is also that channel's key in
         // channelsById.
         move.moveTask = new MoveAuraRequest(move.movedAura, move.channelsById.get(move.selectedChannel),
            move.booleanCallback);
         DataManager.getInstance().execute(move.moveTask);
         // The loading dialog stays up until BooleanResultCallback dismisses it.
         move.showDialog(100);
      }
   }

   static final class DialogCancelListener implements Runnable
   {
      private final MoveAuraActivity move;

      DialogCancelListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void run()
      {
         // Only drops the reference; no request is sent.
         move.dialog = null;
      }
   }

   /**
    * Public channels on: private off, and the public channels show.
    */
   static final class PublicToggleListener implements CompoundButton.OnCheckedChangeListener
   {
      private final MoveAuraActivity move;

      PublicToggleListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked)
      {
         // Keeps exactly one toggle on. Unchecking private fires its listener, which sets public
         // to the value it already has, so no further callback fires and the loop ends, and the
         // visibility update runs twice with the same value.
         move.privateToggle.setChecked(!checked);
         move.updateChannelVisibility(checked);
      }
   }

   static final class PrivateToggleListener implements CompoundButton.OnCheckedChangeListener
   {
      private final MoveAuraActivity move;

      PrivateToggleListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked)
      {
         // Private checked means public channels hidden, so the visibility update gets the
         // opposite value.
         move.publicToggle.setChecked(!checked);
         move.updateChannelVisibility(!checked);
      }
   }

   /**
    * Makes a new channel (the channel page's create screen); back here the channels load again with it.
    */
   static final class CreateAuraClickListener implements View.OnClickListener
   {
      private final MoveAuraActivity move;

      CreateAuraClickListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void onClick(View view)
      {
         move.channelsChanged = true;
         // channelsChanged is set here; the new channel shows because onResume reloads the list on
         // return.
         move.startActivity(new Intent(move, CreateChannelActivity.class));
      }
   }

   /**
    * Moves the aura to the checked channel once confirmed; with none checked, asks for one.
    */
   static final class FinishMoveClickListener implements View.OnClickListener
   {
      private final MoveAuraActivity move;

      FinishMoveClickListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void onClick(View view)
      {
         // -1 when no radio button is checked, including when no channel of the chosen privacy
         // exists.
         move.selectedChannel = move.channelRadioGroup.getCheckedRadioButtonId();
         if (move.selectedChannel == -1)
         {
            move.showDialog(R.string.rentatix_move_choose_channel);
         }
         else
         {
            move.createConfirmDialog(R.string.rentatix_move_confirm);
            move.dialog.show();
         }
      }
   }

   /**
    * An existing channel (the first choice) slides the list of channels in; a new one slides it out.
    */
   static final class ChannelModeListener implements RadioGroup.OnCheckedChangeListener
   {
      private final MoveAuraActivity move;

      ChannelModeListener(MoveAuraActivity move)
      {
         this.move = move;
      }

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
         // The first button in the group means an existing channel: index 0 slides the list in,
         // and any other index slides it out.
         boolean existing = group.indexOfChild(group.findViewById(checkedId)) == 0;
         Animation slide = AnimationUtils.loadAnimation(move,
            existing ? android.R.anim.slide_in_left : android.R.anim.slide_out_right);
         slide.setAnimationListener(existing ? move.leftAnimationListener : move.rightAnimationListener);
         move.optionalChannelList.startAnimation(slide);
      }
   }
}
