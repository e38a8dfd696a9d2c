/*
 * Holds an Aura's like count and whether the current user liked it; Jackson builds it from the
 * liked and score fields, and the id is filled in afterwards through setId.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the liked status of an Aura for the currently logged-in user and the
 * total number of likes for the Aura.
 */
@KeepFullSDK
public final class LikeInfo extends JacksonConstructable {

    private String id;
    private int count;
    private boolean byUser;

    @IncreasedVisibilityForTests
    LikeInfo(String id, int count, boolean byUser) {
        this.id = id;
        this.count = count;
        this.byUser = byUser;

    }

    @JsonCreator
    public LikeInfo(@JsonProperty("liked") Boolean liked, @JsonProperty("score") Integer count) {
        // Only an explicit true counts as liked; a null or missing value gives false.
        this.byUser = Boolean.TRUE.equals(liked);
        // A missing score becomes 0 instead of failing on unboxing.
        this.count = count != null ? count : 0;
    }

    /**
     * The JSON constructor leaves id null until this is called.
     */
    public void setId(String id) {
        this.id = id;
    }

    @KeepFullSDK
    public String getId() {
        return id;
    }

    @KeepFullSDK
    public int getCount() {
        return count;
    }

    @KeepFullSDK
    public boolean isByUser() {
        return byUser;
    }
}
