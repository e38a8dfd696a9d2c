/*
 * Callback for reporting a chosen channel ID with caller data.
 */
package com.rentatix.rentatix4.organiser;

public interface SelectChannelCallback
{
    void onChannelChosen(String id, Object userData);
}
