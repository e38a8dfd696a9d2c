package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An Owner built from JSON. "rev" is passed to Owner as the revision and "username" as the name,
 * and the email and guest flag are kept here.
 */
@KeepFullSDK
public class ActiveUser extends Owner
{

    // --------
    // Fields
    // --------

    /* Email address of Active User. */
    private String email;

    /* Guest flag */
    private Boolean guest;

    /**
     * @sdk-internal
     * 
     *               Constructor.
     * 
     * @param id
     *            Unique identifier of the Active User instance.
     * @param revision
     *            Server revision of the Active User instance.
     * @param email
     *            The email address of the Active User.
     * @param guest
     *            Flag indicating if the Active User is a guest (not logged in).
     * @param name
     *            The name to display for the currently active user
     */
    @JsonCreator
    @KeepFullSDK
    public ActiveUser(
            @JsonProperty("id") String id,
            @JsonProperty("rev") String revision,
            @JsonProperty("email") String email,
            @JsonProperty("guest") Boolean guest,
            @JsonProperty("username") String name)
    {
        // Call the base class constructor.
        super(id, revision, name);

        this.email = email;
        // guest is a Boolean, so a JSON document without "guest" leaves it null.
        this.guest = guest;
    }

    /**
     * Get the email address of the Active User.
     * 
     * @return Email address of the Active User.
     */
    @KeepFullSDK
    public String getEmail()
    {
        return email;
    }

    /**
     * Indicates whether or not the Active User is a guest (not logged in).
     * 
     * @return True if the Active User is a guest, false otherwise.
     */
    @KeepFullSDK
    public Boolean isGuest()
    {
        // This can return null. Unboxing it straight into a boolean throws NullPointerException,
        // so compare with Boolean.TRUE when the flag may be absent.
        return guest;
    }
}
