package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.JniObject;
import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action represents an action.
 * 
 * 
 * 
 * @sdk-internal
 * 
 */
public final class Action extends JacksonConstructable implements Serializable
{
    /**
     * Generated serialVersionUID
     */
    public static final long serialVersionUID = 9837535000001L;

    /** Access to the log */
    private static final ALog LOG = new ALog("Action");

    /**
     * These four fields are written and read by hand in writeObject and readObject. A new field
     * has to be added to both methods, at the same position in each.
     */
    private ActionType type;
    private String value;
    private ActionTrigger trigger;
    private String triggerValue;

    /**
     * Action constructor
     * 
     * @param type
     *            type of action
     * @param value
     *            value of action
     * @param trigger
     *            action's trigger
     * @param triggerValue
     *            the value associated with the trigger
     */
    public Action(
            ActionType type,
            String value,
            ActionTrigger trigger,
            String triggerValue)
    {
        this.type = type;
        this.value = value;
        this.trigger = trigger;
        this.triggerValue = triggerValue;
    }

    /**
     * @sdk-internal
     * 
     *               Contructor
     * 
     * @param trigger
     *            The trigger
     * @param value
     *            The value
     * @param type
     *            The type
     * @param triggerValue
     *            The trigger value
     */
    @JsonCreator
    public Action(
            @JsonProperty("trigger") String trigger,
            @JsonProperty("value") String value,
            @JsonProperty("type") String type,
            @JsonProperty("triggerValue") String triggerValue)
    {
        // Convert from the output name to the enum
        this.type = ActionType.getActionType(type);
        this.value = value;
        // Convert from the output name to the enum
        this.trigger = ActionTrigger.getTriggerFromString(trigger);
        // Only this JSON constructor turns a null triggerValue into an empty string. The
        // enum-based constructor stores null as given.
        this.triggerValue = triggerValue == null ? "" : triggerValue;
    }

    /**
     * @sdk-internal
     * 
     *               Get the action type
     * 
     * @return action type {@link ActionType}
     */
    ActionType getType()
    {
        return type;
    }

    /**
     * @sdk-internal
     * 
     *               Get the action value
     * 
     * @return action value
     */
    String getValue()
    {
        return value;
    }

    /**
     * @sdk-internal
     * 
     *               Get the action trigger
     * 
     * @return action trigger
     */
    ActionTrigger getTrigger()
    {
        return trigger;
    }

    /**
     * @sdk-internal
     * 
     *               Get the action trigger value
     * 
     * @return action trigger value
     */
    String getTriggerValue()
    {
        return triggerValue;
    }

    /**
     * @sdk-internal
     * 
     *               Converts a set of actions in a jason format object from the
     *               server to an array of ActionTypeValuePair objects to be
     *               returned to native. An object that returned from this
     *               function has the exact same format as ActionTypeValuePair.
     * 
     * @param jsonSubActions
     *            Actions as they come from the server to be converted
     * 
     * @return Actions in a ActionTypeValuePair feasible format to be returned
     *         to native, or null if the JSON could not be parsed
     */
    @Keep
    static public ActionTypeValuePair[] getSubActions(String jsonSubActions)
    {
        // Stays null if parsing fails, so callers must treat a null return as "could not parse". A
        // JSON string of "[]" gives a zero-length array, not null.
        ActionTypeValuePair[] subActions = null;

        try
        {
            JSONArray jsonSubActionsArray = new JSONArray(jsonSubActions);
            subActions =
                    new ActionTypeValuePair[jsonSubActionsArray.length()];
            for (int i = 0; i < jsonSubActionsArray.length(); ++i)
            {
                JSONObject subActionJson = jsonSubActionsArray.getJSONObject(i);
                // An unrecognised "type" string becomes ActionType.Unknown and does not fail. A
                // missing "type" or "value" key, or an element that is not an object, throws
                // JSONException.
                ActionType actionType =
                        ActionType.getActionType(subActionJson
                                .getString("type"));
                String value = subActionJson.getString("value");

                subActions[i] = new ActionTypeValuePair(actionType, value);
            }

        }
        catch (JSONException ex)
        {
            // Any JSON error discards the whole partly filled array. One bad element makes the
            // result null rather than a shorter array.
            subActions = null;
            LOG.error("JSon error getting subactions", ex);
        }

        return subActions;
    }

    /**
     * Serializes the object
     * 
     * @param out
     *            The stream to write to
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The write order is type, value, trigger, triggerValue. readObject has to read in exactly
        // this order.
        out.writeObject(type);
        out.writeObject(value);
        out.writeObject(trigger);
        out.writeObject(triggerValue);
    }

    /**
     * Deserializes the object
     * 
     * @param in
     *            The stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
            throws IOException,
            ClassNotFoundException
    {
        // This must mirror the order used in writeObject. Reading in a different order would cast
        // a value to the wrong type and throw ClassCastException.
        type = (ActionType) in.readObject();
        value = (String) in.readObject();
        trigger = (ActionTrigger) in.readObject();
        triggerValue = (String) in.readObject();
    }

    // The class contains the type of the action and it's value. This class is to
    // be visible by the native code.
    @JniObject
    static class ActionTypeValuePair
    {
        ActionType actionType;
        String value;

        public ActionTypeValuePair(ActionType actionType, String value)
        {
            this.actionType = actionType;
            this.value = value;
        }
    }
}
