package com.rentatix.rentatix;

import android.graphics.Bitmap;

import com.rentatix.rentatix2.views.ImageViewAuraBadge;

/**
 * A channel as the older version's screens show it: the server's channel (id, name, privacy) with the
 * picture and the badge that the action or screen that loaded it set.
 */
public final class Channel {

    private final String id;
    private final String name;
    private final ChannelPrivacy privacy;
    private Bitmap image;
    private int badge = ImageViewAuraBadge.NO_BADGE_LABEL;

    /**
     * A channel the server calls neither public nor private counts as private.
     */
    public Channel(com.rentatix.aurasmasdk.Channel channel) {
        id = channel.getId();
        name = channel.getName();
        privacy = channel.getPrivacy() == com.rentatix.aurasmasdk.ChannelPrivacy.Public ? ChannelPrivacy.PUBLIC
                : ChannelPrivacy.PRIVATE;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ChannelPrivacy getPrivacy() {
        return privacy;
    }

    /**
     * The name of its owner: none, as the older version's actions load no owner with a channel.
     */
    public String getCreatorName() {
        return null;
    }

    /**
     * How many auras it holds: -1 (not counted, none shown), as the older version's actions count none.
     */
    public int getAuraCount() {
        return -1;
    }

    /**
     * Its likes: 0 (none shown), as the older version's actions load no rating with a channel.
     */
    public int getLikeCount() {
        return 0;
    }

    /**
     * Its picture, or null while none was loaded.
     */
    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * The label of its badge, as ImageViewAuraBadge.setActive takes it; none (NO_BADGE_LABEL) while not set.
     */
    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
