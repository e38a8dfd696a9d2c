/*
 * Defines the kinds of action an Action can carry and maps the short names in server JSON onto
 * them. Action's JSON constructor and getSubActions both resolve their "type" strings through
 * getActionType.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * ActionType represents an action type.
 * 
 * @sdk-internal
 * 
 */
@JniObject
public enum ActionType
{
    /**
     * Fallback that getActionType returns for any name it does not recognise, including null.
     */
    Unknown,
    EndFullscreen,
    Fullscreen,
    FullscreenWithCamera,
    FullscreenWithFrontCamera,
    InfoPane,
    Pause,
    Random,
    Start,
    Stop,
    URL,
    UrlExternal;

    private ActionType()
    {
    }

    /**
     * Get the type of action
     * 
     * @param input
     *            string input from a json
     * @return ActionType
     */
    static ActionType getActionType(String input)
    {
        // Matching is exact and case-sensitive, and calling equals on the literal keeps a null
        // input from throwing. For example, "Full" or null falls through every branch to Unknown.
        if ("endFull".equals(input))
        {
            return EndFullscreen;
        }
        else if ("full".equals(input))
        {
            return Fullscreen;
        }
        else if ("fullCam".equals(input))
        {
            return FullscreenWithCamera;
        }
        else if ("fullCamFront".equals(input))
        {
            return FullscreenWithFrontCamera;
        }
        else if ("infoPane".equals(input))
        {
            return InfoPane;
        }
        else if ("pause".equals(input))
        {
            return Pause;
        }
        else if ("random".equals(input))
        {
            return Random;
        }
        else if ("start".equals(input))
        {
            return Start;
        }
        else if ("stop".equals(input))
        {
            return Stop;
        }
        else if ("url".equals(input))
        {
            return URL;
        }
        else if ("urlExternal".equals(input))
        {
            return UrlExternal;
        }
        else
        {
            return Unknown;
        }

    }
}
