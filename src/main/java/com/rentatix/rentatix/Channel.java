package com.rentatix.rentatix;

import android.graphics.Bitmap;

import com.rentatix.rentatix2.views.ImageViewAuraBadge;

/**
 * A channel as the older version's screens show it: the server's channel (id, name, privacy) with what the
 * action or screen that loaded it set: its owner's name, its counts of auras and likes (Find's action), its
 * picture and its badge.
 */
public final class Channel {

    private final String id;
    private final String name;
    private final ChannelPrivacy privacy;
    private String creatorName;
    private int auraCount = -1;
    private int likeCount;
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
     * The name of its owner, once loaded; else null.
     */
    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * How many auras it holds, once counted; else -1 (none shown).
     */
    public int getAuraCount() {
        return auraCount;
    }

    public void setAuraCount(int auraCount) {
        this.auraCount = auraCount;
    }

    /**
     * Its likes, once loaded; else 0 (none shown).
     */
    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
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
