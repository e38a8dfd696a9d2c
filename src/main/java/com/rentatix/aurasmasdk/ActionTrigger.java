package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.annotations.KeepPublicClassMembers;

/**
 * ActionTrigger represents a way of triggering an action.
 * 
 * 
 * @sdk-internal
 * 
 */
@Keep
@KeepPublicClassMembers
public enum ActionTrigger
{
    Unknown,
    DoubleTap,
    End,
    FadeIn,
    Resign,
    Start,
    Tap,
    Time;

    private ActionTrigger()
    {
    }

    /**
     * Get ActionTrigger from a json string
     * 
     * @param input
     *            string input from a json
     * @return ActionTrigger
     */
    static ActionTrigger getTriggerFromString(String input)
    {
        // Matching is exact and case-sensitive. The JSON names differ from the constant names (for
        // example "dbltap" gives DoubleTap), so valueOf cannot replace this. A null or unmatched
        // input gives Unknown.
        if ("tap".equals(input))
        {
            return Tap;
        }
        else if ("fadeIn".equals(input))
        {
            return FadeIn;
        }
        else if ("end".equals(input))
        {
            return End;
        }
        else if ("start".equals(input))
        {
            return Start;
        }
        else if ("resign".equals(input))
        {
            return Resign;
        }
        else if ("dbltap".equals(input))
        {
            return DoubleTap;
        }
        else if ("time".equals(input))
        {
            return Time;
        }
        else
        {
            return Unknown;
        }
    }
}
