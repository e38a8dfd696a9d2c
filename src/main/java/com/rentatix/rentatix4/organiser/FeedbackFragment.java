/*
 * Collects a feedback message, a topic choice and an optional contact request, then posts them as
 * a nested JSON ticket over HTTPS with Basic authentication. onCreateView wires up the topic
 * spinner, the submit button, the keyboard Done action and the back button. Submitting disables
 * the button and starts PostTask, which builds and sends the request in the background and returns
 * the HTTP status as text. onPostExecute enables the button again and either pops the back stack
 * on a 201 status or shows an error dialog. The e-mail added to the message comes from
 * setUserEmail, so it has to be set before submission to appear.
 */
package com.rentatix.rentatix4.organiser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.util.ALog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {

    private static final ALog LOG = new ALog("FeedbackFragment");
    /**
     * Indexed by spinner position, and PostTask reads mTags[selectedPosition], so the spinner must
     * offer these five topics in this order. Position 4 is the free-text topic.
     */
    private String[] mTags = new String[] {"AppFeedbackCreate", "AppFeedbackFind", "AppFeedbackShare", "AppFeedbackView", "AppFeedbackOther"};
    private Spinner mTopcis;
    private EditText mOtherTopic;
    private EditText mFeedbackText;
    private View submitButton;
    private RadioButton mContactMe;
    /**
     * Until setUserEmail runs this stays null, and string concatenation then writes the text
     * "null" into the message when contact is checked.
     */
    private String userEmail = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.feedback_fragment, container, false);

        mContactMe = (RadioButton) layoutView.findViewById(R.id.contact_me);
        mFeedbackText = (EditText) layoutView.findViewById(R.id.feedback_text);
        mTopcis = (Spinner) layoutView.findViewById(R.id.topics);
        mOtherTopic = (EditText) layoutView.findViewById(R.id.other_topic);
        submitButton = layoutView.findViewById(R.id.submit_button);

        mTopcis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 4 is the free-text "Other" topic. Hiding the field clears it,
                // so text typed earlier is not appended to the subject.
                if(position == 4){
                    mOtherTopic.setVisibility(View.VISIBLE);
                } else {
                    mOtherTopic.setVisibility(View.INVISIBLE);
                    mOtherTopic.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mFeedbackText.getText().toString();
                // Only a truly empty string is rejected here; text made only of spaces is not
                // empty and is sent.
                if(text.isEmpty()) {
                    ErrorDialog.showErrorDialog(getActivity(), R.string.empty_feedback,null);
                } else if(getActivity() != null && getView() != null ){
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    mFeedbackText.clearFocus();
                    // Disabling the button before the task starts stops repeated taps from posting
                    // the same feedback twice; onPostExecute enables it again on every outcome.
                    submitButton.setEnabled(false);
                    // doInBackground ignores its argument.
                    new PostTask().execute("");
                }
            }
        });

        mFeedbackText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard goes through the same empty check and submit path as a tap.
                // Returning false lets the default handling of the action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                }
                return false;
            }
        });

        layoutView.findViewById(R.id.rentatix_feedback_back).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(getActivity() != null && getView() != null ) {
                    getView().clearFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    // The keyboard is hidden before the activity's back handling runs, so it does
                    // not stay open over the previous screen.
                    getActivity().onBackPressed();
                }
            }
        });

        return layoutView;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }


    /**
     * Sends the ticket off the main thread and returns the response code as text, or "Exception"
     * when an IOException or JSONException is caught.
     */
    private class PostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args)
        {
            String status = "";
            try {
                URL url;
                String password = "YOUR_API_TOKEN";
                url = new URL("https://support.example/api/v2/tickets.json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The later setters below overwrite these values, so both timeouts end up at 30000
                // ms.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);

                // A ProtocolException here is only logged, and the request goes on being built.
                try {
                    conn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    LOG.error("Error sending request:", e);
                    e.printStackTrace();
                }

                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                //add Basic Auth
                String baseAuthStr = "feedback@support.example" + ":" + password;
                String encoded = Base64.encodeToString(baseAuthStr.getBytes(),
                        Base64.NO_WRAP);

                conn.addRequestProperty("Authorization", "Basic " + encoded);
                conn.addRequestProperty("Content-Type", "application/json");
                conn.addRequestProperty("Accept", "application/json;");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                String feedbackMessage = "";
                // With contact checked, the body starts with a line naming the user's e-mail,
                // followed by the typed feedback.
                if (mContactMe.isChecked()) {
                    feedbackMessage += "userEmail:" + userEmail + "\n";
                }
                feedbackMessage += mFeedbackText.getText().toString();

                JSONObject jsonObject = new JSONObject();
                // The spinner and mTags share positions; for example, position 2 gives the tag
                // "AppFeedbackShare".
                jsonObject.put("AppFeedback", mTags[mTopcis.getSelectedItemPosition()]);

                JSONObject jsonParam1 = new JSONObject();
                jsonParam1.put("body", feedbackMessage);

                JSONObject jsonParam2 = new JSONObject();
                // The subject joins the spinner label and the free-text topic with no separator.
                // The spinner listener clears the free text for every other topic, so only
                // position 4 adds anything; a label "Other" with "Payments" typed gives "Feedback
                // - OtherPayments".
                jsonParam2.put("subject", "Feedback - " + mTopcis.getSelectedItem().toString() + mOtherTopic.getText());
                jsonParam2.put("comment", jsonParam1);
                jsonParam2.put("tags", jsonObject);

                // The final payload is {"ticket": {"subject": ..., "comment": {"body": ...},
                // "tags": {"AppFeedback": tag}}}.
                JSONObject jsonParam3 = new JSONObject();
                jsonParam3.put("ticket",jsonParam2);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam3.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                // getResponseCode waits for the server's reply; a created ticket yields "201".
                status = String.valueOf(conn.getResponseCode());
                LOG.info("STATUS: " + status);
                LOG.info("MSG: " + conn.getResponseMessage());
                conn.disconnect();

            } catch (IOException e) {
                status = "Exception";
                LOG.error("Error in feedback: ", e);
            } catch(JSONException e) {
                status = "Exception";
                LOG.error("Error in feedback: ", e);
            }
            return status;
        }
        @Override
        protected void onPreExecute() {}
        @Override
        protected void onPostExecute(final String status) {
            // If the fragment is no longer attached, the result is dropped without touching any
            // view.
            if (getActivity() == null) {
                return;
            }
            // Only 201 counts as success. Any other code, including 200, and the "Exception"
            // marker show the failure dialog, with the button usable for a retry.
            if(status.equals("201")) {
                submitButton.setEnabled(true);
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
               submitButton.setEnabled(true);
               ErrorDialog.showErrorDialog(getActivity(), R.string.failed_feedback, null);
            }
        }
    }
}
