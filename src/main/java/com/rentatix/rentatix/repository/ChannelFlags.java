package com.rentatix.rentatix.repository;

/**
 * The kinds of channel list the server gives: the user's subscriptions, the recommended (featured) channels
 * and the super channels, whose auras everyone sees.
 */
public enum ChannelFlags {
    SUBSCRIBED,
    RECOMMENDED,
    SUPER
}
