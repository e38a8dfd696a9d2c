/*
 * Signs a user in or registers a new account, ending with RESULT_OK on success or at once when a
 * session already exists. onCreate wires the form's listeners, and a radio group switches between
 * signing in and registering, sliding the extra account fields in or out. Submitting runs
 * validateInput, which records the failed check in validationError for SubmitClickListener to turn
 * into an error dialog, or else calls submit, which starts a LoginTask or a CreateAccountTask.
 * Both tasks pass their result to signedIn, which finishes the screen or shows a dialog that
 * onCreateDialog picks by string resource id.
 */
package com.rentatix.rentatix2.organizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.ActionForgotPassword;
import com.rentatix.rentatix.actions.PauseAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.actions.StartupAction;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.data.SessionManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix2.ErrorDialog;
import com.rentatix.rentatix2.ProgressDialog;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix2.views.ActivityHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginAndRegisterActivity extends Activity
{
   /**
    * True while the first radio choice is selected; it decides whether submit registers or signs
    * in and whether the confirmation and email checks apply.
    */
   boolean isRegistering;

   /**
    * Holds the last check that set it; it is read only after validateInput returns false, when it
    * names the check that failed.
    */
   ValidationError validationError = ValidationError.EX_NONE;

   /**
    * The registration request in flight, kept so onDestroy can cancel it; the task's own result
    * handler nulls it.
    */
   PauseAction createAccountTask;

   /**
    * The sign-in request in flight, kept so onDestroy can cancel it; the task's own result handler
    * nulls it.
    */
   StartupAction loginTask;

   LinearLayout registerContainer;

   /**
    * Created once and reused by ModeChangeListener for every switch between signing in and
    * registering.
    */
   Animation.AnimationListener slideInListener = new SlideInAnimationListener(this);

   Animation.AnimationListener slideOutListener = new SlideOutAnimationListener(this);

   Button submitButton;

   RelativeLayout actionButtonLayout;

   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      isRegistering = false;

      requestWindowFeature(Window.FEATURE_NO_TITLE);

      DataManager.initialize(this.getApplicationContext());
      // An existing session skips the form entirely: the caller gets RESULT_OK and no layout is
      // set.
      if (DataManager.getInstance().getController().isLoggedIn())
      {
         this.setResult(RESULT_OK);
         finish();
      }
      else
      {
         // login view
         setContentView(R.layout.rentatix_activity_login_with_titlebar);
         ActivityHelper.setTitle(this, R.string.rentatix_login_screen_name);

         EnterKeyListener eKeyListener = new EnterKeyListener();

         EditText usernameTxt = (EditText) this.findViewById(R.id.rentatix_txt_username);
         usernameTxt.setOnKeyListener(eKeyListener);
         usernameTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

         EditText passwordTxt = (EditText) this.findViewById(R.id.rentatix_txt_password);
         passwordTxt.setOnKeyListener(eKeyListener);

         EditText confirmPasswordTxt = (EditText) this.findViewById(R.id.rentatix_txt_confirm_password);
         confirmPasswordTxt.setOnKeyListener(eKeyListener);

         EditText emailTxt = (EditText) this.findViewById(R.id.rentatix_txt_email);
         emailTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

         submitButton = (Button) this.findViewById(R.id.rentatix_btnAction);

         // The email is the last field, so Enter there submits instead of moving focus.
         emailTxt.setOnKeyListener(new EmailKeyListener(this));

         TextView forgotPwdText = (TextView) this.findViewById(R.id.rentatix_forgot_password);
         forgotPwdText.setOnClickListener(new ForgotPasswordClickListener(this));

         submitButton.setOnClickListener(new SubmitClickListener(this));

         registerContainer = (LinearLayout) findViewById(R.id.rentatix_registerContainer);
         // Posted so it runs after the view is attached; it hides the registration fields unless
         // registering was chosen by then.
         registerContainer.post(new ShowRegisterRunnable(this));

         actionButtonLayout = (RelativeLayout) this.findViewById(R.id.rentatix_action_btn_switch_layout);

         RadioGroup btnSwitch = (RadioGroup) this.findViewById(R.id.rentatix_new_existing_radios);
         btnSwitch.setOnCheckedChangeListener(new ModeChangeListener(this));
      }
   }

   /**
    * Asks the input method to hide the soft keyboard for each text field's window; submit calls it
    * before starting a request.
    */
   final void hideKeyboard()
   {
      EditText usernameTxt = (EditText) this.findViewById(R.id.rentatix_txt_username);
      EditText passwordTxt = (EditText) this.findViewById(R.id.rentatix_txt_password);
      EditText emailTxt = (EditText) this.findViewById(R.id.rentatix_txt_email);

      InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.hideSoftInputFromWindow(passwordTxt.getWindowToken(), 0);
      mgr.hideSoftInputFromWindow(emailTxt.getWindowToken(), 0);
      mgr.hideSoftInputFromWindow(usernameTxt.getWindowToken(), 0);
   }

   /**
    * Signing in needs a valid user name and a non-empty password, and registering also needs a
    * matching confirmation and, if one is filled in, a well-formed email. The && stops at the
    * first failed check, so validationError is left naming exactly that check.
    */
   protected final boolean validateInput()
   {
      boolean result;

      if (isRegistering)
      {
         if (validateUsername() && validatePassword())
         {
            EditText emailText = (EditText) findViewById(R.id.rentatix_txt_email);
            boolean emailMatched = true;
            // The email is optional: an empty field passes.
            if (emailText.getText().length() != 0)
            {
               Pattern emailPattern = Pattern.compile("^[^\\s@]+@[^\\s@]+(\\.[^\\s@.]+)*\\.[A-Za-z]{2,4}$");
               Matcher emailMatcher = emailPattern.matcher(emailText.getText());

               // Set before matching, so it already names the email when the match fails.
               validationError = ValidationError.EX_INVALID_EMAIL;
               emailMatched = emailMatcher.matches();
            }
            if (emailMatched)
            {
               // we might have a signup to perform!
               result = true;
            }
            else
            {
               result = false;
            }
         }
         else
         {
            result = false;
         }
      }
      else
      {
         result = validateUsername() && validatePassword();
      }

      return result;
   }

   private boolean validateUsername()
   {
      // At least three letters, digits, dots, underscores or hyphens and nothing else, because
      // matches() tests the whole text: ab fails, a.b passes, a b fails.
      Pattern pattern = Pattern.compile("[A-Za-z0-9._-]{3,}");
      Matcher matcher = pattern.matcher(((EditText) findViewById(R.id.rentatix_txt_username)).getText());
      // Set whatever the outcome; it counts only when the match fails.
      validationError = ValidationError.EX_INVALID_USERNAME;
      return matcher.matches();
   }

   private boolean validatePassword()
   {
      EditText edit = (EditText) findViewById(R.id.rentatix_txt_password);
      boolean valid;
      // An empty password fails in both modes, before the confirmation is looked at.
      if (edit.getText().length() == 0)
      {
         valid = false;
         validationError = ValidationError.EX_INVALID_PASSWORD;
      }
      else
      {
         edit = (EditText) findViewById(R.id.rentatix_txt_confirm_password);
         // The confirmation is compared only while registering; signing in ignores that field.
         if (isRegistering && !((EditText) findViewById(R.id.rentatix_txt_password)).getText().toString().equals(
            edit.getText().toString()))
         {
            valid = false;
            validationError = ValidationError.EX_INVALID_CONFIRMATION;
         }
         else
         {
            valid = true;
         }
      }
      return valid;
   }

   @Override
   protected void onDestroy()
   {
      // Cancels whichever requests are still running before the screen goes away, and drops the
      // references.
      if (createAccountTask != null)
      {
         createAccountTask.cancel();
         createAccountTask = null;
      }
      if (loginTask != null)
      {
         loginTask.cancel();
         loginTask = null;
      }
      super.onDestroy();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      DataManager.initialize(getApplicationContext());
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog d;

      // -1 is the progress dialog's id; every other id is a string resource whose text the error
      // dialog shows.
      if (id == -1)
      {
         d = new ProgressDialog(this);
      }
      else if (id == R.string.rentatix_loginAuthenticationError)
      {
         d = new ErrorDialog(this, R.string.rentatix_loginAuthenticationError);
      }
      else if (id == R.string.rentatix_networkError)
      {
         d = new ErrorDialog(this, R.string.rentatix_networkError);
      }
      else if (id == R.string.rentatix_loginCookieError)
      {
         d = new ErrorDialog(this, R.string.rentatix_loginCookieError);
      }
      else if (id == R.string.rentatix_databaseError)
      {
         d = new ErrorDialog(this, R.string.rentatix_databaseError);
      }
      else if (id == R.string.rentatix_basicDownloadManagerError)
      {
         d = new ErrorDialog(this, R.string.rentatix_basicDownloadManagerError);
      }
      else if (id == R.string.rentatix_InvalidUsername)
      {
         d = new ErrorDialog(this, R.string.rentatix_InvalidUsername);
      }
      else if (id == R.string.rentatix_noMatchPassword)
      {
         d = new ErrorDialog(this, R.string.rentatix_noMatchPassword);
      }
      else if (id == R.string.rentatix_InvalidPassword)
      {
         d = new ErrorDialog(this, R.string.rentatix_InvalidPassword);
      }
      else if (id == R.string.rentatix_InvalidUsernameOrPassword)
      {
         d = new ErrorDialog(this, R.string.rentatix_InvalidUsernameOrPassword);
      }
      else if (id == R.string.rentatix_InvalidEmailAddress)
      {
         d = new ErrorDialog(this, R.string.rentatix_InvalidEmailAddress);
      }
      else if (id == R.string.rentatix_usernameTakenError)
      {
         d = new ErrorDialog(this, R.string.rentatix_usernameTakenError);
      }
      else if (id == R.string.rentatix_LoginFailure)
      {
         d = new ErrorDialog(this, R.string.rentatix_LoginFailure);
      }
      else
      {
         // A string id not listed above, such as one carried by a numbered exception, falls back
         // to the generic login failure message.
         d = new ErrorDialog(this, R.string.rentatix_LoginFailure);
      }

      return d;
   }

   @Override
   public void onBackPressed()
   {
      // Result code 1 (RESULT_FIRST_USER) lets the caller tell backing out from RESULT_OK and
      // RESULT_CANCELED; it is set before super, which finishes the activity.
      setResult(1);
      super.onBackPressed();
   }

   public final void submit()
   {
      if (isRegistering)
      {
         hideKeyboard();
         EditText usernameTxt = (EditText) this.findViewById(R.id.rentatix_txt_username);
         EditText passwordTxt = (EditText) this.findViewById(R.id.rentatix_txt_password);
         String username = usernameTxt.getText().toString();
         String password = passwordTxt.getText().toString();
         String emailAddress = ((EditText) findViewById(R.id.rentatix_txt_email)).getText().toString();

         // The email may be empty here, because validation lets an empty field pass.
         createAccountTask = new CreateAccountTask(this, username, password, emailAddress);
         DataManager.getInstance().execute(createAccountTask);
      }
      else
      {
         hideKeyboard();
         EditText usernameTxt = (EditText) this.findViewById(R.id.rentatix_txt_username);
         EditText passwordTxt = (EditText) this.findViewById(R.id.rentatix_txt_password);
         String username = usernameTxt.getText().toString();
         String password = passwordTxt.getText().toString();

         loginTask = new LoginTask(this, username, password);
         DataManager.getInstance().execute(loginTask);
      }
   }

   enum ValidationError
   {
      EX_NONE, EX_INVALID_EMAIL, EX_INVALID_USERNAME, EX_INVALID_PASSWORD, EX_INVALID_CONFIRMATION
   }

   /**
    * The message of the check that failed.
    */
   static int messageOf(ValidationError error)
   {
      // EX_INVALID_CONFIRMATION and EX_NONE both fall to the default, the passwords-do-not-match
      // message.
      switch (error)
      {
         case EX_INVALID_EMAIL:
            return R.string.rentatix_InvalidEmailAddress;
         case EX_INVALID_USERNAME:
            return R.string.rentatix_InvalidUsername;
         case EX_INVALID_PASSWORD:
            return R.string.rentatix_InvalidPassword;
         default:
            return R.string.rentatix_noMatchPassword;
      }
   }

   /**
    * The new account's fields have slid in: the button registers.
    */
   static final class SlideInAnimationListener implements Animation.AnimationListener
   {
      private final LoginAndRegisterActivity screen;

      SlideInAnimationListener(LoginAndRegisterActivity screen)
      {
         this.screen = screen;
      }

      @Override
      public void onAnimationStart(Animation animation)
      {
         // Made visible when the slide starts so the slide-in can be seen.
         screen.registerContainer.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
         screen.submitButton.setText(R.string.rentatix_register);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
   }

   /**
    * The new account's fields have slid out: the button logs in.
    */
   static final class SlideOutAnimationListener implements Animation.AnimationListener
   {
      private final LoginAndRegisterActivity screen;

      SlideOutAnimationListener(LoginAndRegisterActivity screen)
      {
         this.screen = screen;
      }

      @Override
      public void onAnimationStart(Animation animation)
      {
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
         // Removed from the layout only when the slide-out ends, so the animation plays on a
         // visible view.
         screen.registerContainer.setVisibility(View.GONE);
         screen.submitButton.setText(R.string.rentatix_login);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
   }

   /**
    * Enter moves on to the next field.
    */
   static final class EnterKeyListener implements View.OnKeyListener
   {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent event)
      {
         // Keys other than Enter return false and reach the field as usual.
         if (keyCode != KeyEvent.KEYCODE_ENTER)
         {
            return false;
         }
         // Enter's down and up are both consumed, so the field gets no newline; focus moves only
         // on up, so one press moves one field, and with no field below focus stays put.
         View next = view.focusSearch(View.FOCUS_DOWN);
         if (event.getAction() == KeyEvent.ACTION_UP && next != null)
         {
            next.requestFocus();
         }
         return true;
      }
   }

   /**
    * Enter in the last field sends the form.
    */
   static final class EmailKeyListener implements View.OnKeyListener
   {
      private final LoginAndRegisterActivity screen;

      EmailKeyListener(LoginAndRegisterActivity screen)
      {
         this.screen = screen;
      }

      @Override
      public boolean onKey(View view, int keyCode, KeyEvent event)
      {
         if (keyCode != KeyEvent.KEYCODE_ENTER)
         {
            return false;
         }
         // Submits only on key up, so one press sends once, and it goes through the submit
         // button's handler so the checks run first.
         if (event.getAction() == KeyEvent.ACTION_UP)
         {
            new SubmitClickListener(screen).onClick(view);
         }
         return true;
      }
   }

   /**
    * Asks the server to let the named user set a new password.
    */
   static final class ForgotPasswordClickListener implements View.OnClickListener
   {
      private final LoginAndRegisterActivity screen;

      ForgotPasswordClickListener(LoginAndRegisterActivity screen)
      {
         this.screen = screen;
      }

      @Override
      public void onClick(View view)
      {
         String userName = ((EditText) screen.findViewById(R.id.rentatix_txt_username)).getText().toString();
         // With no user name nothing is sent; the invalid user name dialog shows instead.
         if (userName.isEmpty())
         {
            screen.showDialog(R.string.rentatix_InvalidUsername);
            return;
         }
         DataManager.getInstance().execute(new ActionForgotPassword(userName, new ResultListener<Boolean>()
         {
            @Override
            public void handleResult(Boolean sent, Throwable error)
            {
               // Any non-null result counts as sent; a null one, as after a failed request, shows
               // the network error.
               if (sent != null)
               {
                  UiHelper.shortToast(screen, screen.getString(R.string.rentatix_password_reset_sent)).show();
               }
               else
               {
                  screen.showDialog(R.string.rentatix_networkError);
               }
            }
         }));
      }
   }

   /**
    * Sends the form when its fields pass the checks, else shows what failed.
    */
   static final class SubmitClickListener implements View.OnClickListener
   {
      private final LoginAndRegisterActivity screen;

      SubmitClickListener(LoginAndRegisterActivity screen)
      {
         this.screen = screen;
      }

      @Override
      public void onClick(View view)
      {
         if (screen.validateInput())
         {
            screen.submit();
         }
         else
         {
            screen.showDialog(messageOf(screen.validationError));
         }
      }
   }

   /**
    * The screen opens on signing in: the new account's fields are hidden.
    */
   static final class ShowRegisterRunnable implements Runnable
   {
      private final LoginAndRegisterActivity screen;

      ShowRegisterRunnable(LoginAndRegisterActivity screen)
      {
         this.screen = screen;
      }

      @Override
      public void run()
      {
         // If the user switched to registering before this ran, the fields stay shown.
         if (!screen.isRegistering)
         {
            screen.registerContainer.setVisibility(View.GONE);
         }
      }
   }

   /**
    * New user (the first choice) or existing one: registering or signing in, with the new account's
    * fields sliding in or out.
    */
   static final class ModeChangeListener implements RadioGroup.OnCheckedChangeListener
   {
      private final LoginAndRegisterActivity screen;

      ModeChangeListener(LoginAndRegisterActivity screen)
      {
         this.screen = screen;
      }

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
         // The first button in the group means a new user: index 0 turns registering on, and any
         // other index turns it off.
         screen.isRegistering = group.indexOfChild(group.findViewById(checkedId)) == 0;
         Animation slide = AnimationUtils.loadAnimation(screen,
            screen.isRegistering ? android.R.anim.slide_in_left : android.R.anim.slide_out_right);
         // The slide-in listener shows the fields and relabels the button Register; the slide-out
         // one hides them and relabels it Login.
         slide.setAnimationListener(screen.isRegistering ? screen.slideInListener : screen.slideOutListener);
         screen.registerContainer.startAnimation(slide);
      }
   }

   /**
    * Makes the account and signs in with it: the screen ends with RESULT_OK, or shows why not.
    */
   static final class CreateAccountTask extends PauseAction
   {
      private final LoginAndRegisterActivity screen;

      CreateAccountTask(LoginAndRegisterActivity screen, String userName, String password, String email)
      {
         super(userName, password, email);
         this.screen = screen;
      }

      @Override
      public void handleResult(SessionManager session, Throwable error)
      {
         // Cleared before signedIn so onDestroy, which finishing leads to, does not cancel a
         // request that has already answered.
         screen.createAccountTask = null;
         signedIn(screen, error);
      }
   }

   /**
    * Signs in: the screen ends with RESULT_OK, or shows why not.
    */
   static final class LoginTask extends StartupAction
   {
      private final LoginAndRegisterActivity screen;

      LoginTask(LoginAndRegisterActivity screen, String userName, String password)
      {
         super(userName, password);
         this.screen = screen;
      }

      @Override
      public void handleResult(SessionManager session, Throwable error)
      {
         // Cleared before signedIn so onDestroy, which finishing leads to, does not cancel a
         // request that has already answered.
         screen.loginTask = null;
         signedIn(screen, error);
      }
   }

   /**
    * No error means signed in, so RESULT_OK is set and the screen finishes. A
    * RentatixNumberedException brings its own message's string id, which onCreateDialog shows if
    * it lists it; any other error shows the login failure message.
    */
   static void signedIn(LoginAndRegisterActivity screen, Throwable error)
   {
      if (error == null)
      {
         screen.setResult(RESULT_OK);
         screen.finish();
      }
      else
      {
         screen.showDialog(error instanceof RentatixNumberedException ? ((RentatixNumberedException) error).getStringId()
            : R.string.rentatix_LoginFailure);
      }
   }
}
