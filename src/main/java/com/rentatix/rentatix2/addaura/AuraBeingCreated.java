/*
 * Holds an aura while the create screens build it: overlay, name, content URL, channel, privacy,
 * type, position and location. It moves between activities as a Parcelable; writeToParcel and the
 * Parcel constructor must keep the same order of strings, ints, position flag, position values,
 * overlay and location. setPosition trims a 12-value position to 9 values, setPrivacy drops any
 * chosen channel, and validate rejects an aura that lacks an overlay, content URL, position or
 * name.
 */
package com.rentatix.rentatix2.addaura;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.addaura.Overlay;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;

public class AuraBeingCreated
    implements Parcelable
{

    private String name;
    private String contentUrl;
    private Location location;
    private ChannelPrivacy privacy;
    private String channelId;
    public static final Parcelable.Creator<AuraBeingCreated> CREATOR = new AuraBeingCreatedCreator();
    /**
     * Nine values once set, since setPosition keeps only arrays of that length.
     */
    private double position[];
    private Overlay overlay;
    private int type;

    public AuraBeingCreated(Overlay overlay1)
    {
        overlay = overlay1;
        // New auras start private; every other field starts null or 0.
        privacy = ChannelPrivacy.PRIVATE;
    }

    public AuraBeingCreated(Parcel parcel)
    {
        String strings[] = new String[3];
        // Reads must follow writeToParcel's order exactly: string array, int array, position flag,
        // position values, overlay, location.
        parcel.readStringArray(strings);
        name = strings[0];
        contentUrl = strings[1];
        channelId = strings[2];
        int ints[] = new int[3];
        parcel.readIntArray(ints);
        // ints[1] holds the type and ints[2] the privacy's int value.
        type = ints[1];
        privacy = ChannelPrivacy.fromValue(ints[2]);
        // The flag is 1 only when writeToParcel wrote position values; otherwise position stays
        // null.
        if(parcel.readByte() == 1)
        {
            // ints[0] is the written position length. readDoubleArray needs an array of exactly that
            // length.
            double readPosition[] = new double[ints[0]];
            parcel.readDoubleArray(readPosition);
            position = readPosition;
        }
        // The class loaders let the parcel rebuild these Parcelable types.
        overlay = (Overlay)parcel.readParcelable(Overlay.class.getClassLoader());
        location = (Location)parcel.readParcelable(Location.class.getClassLoader());
    }


    public final Overlay getOverlay()
    {
        return overlay;
    }

    public final void setName(String s)
    {
        name = s;
    }

    public final String getName()
    {
        return name;
    }

    public final void setContentUrl(String s)
    {
        contentUrl = s;
    }

    public final String getContentUrl()
    {
        return contentUrl;
    }

    public final void setChannelId(String s)
    {
        channelId = s;
    }

    public final String getChannelId()
    {
        return channelId;
    }

    public final ChannelPrivacy getPrivacy()
    {
        return privacy;
    }

    public final void setPrivacy(ChannelPrivacy channelprivacy)
    {
        // A channel chosen under the old privacy is dropped when the privacy changes.
        channelId = null;
        privacy = channelprivacy;
    }

    public final void setPosition(double ad[])
    {
        if(ad == null)
            throw new NullPointerException("Position must not be null");
        if(ad.length == 12)
        {
            // keep the first six values and the last three
            position = new double[9];
            for(int i = 0; i < 9; i++)
                if(i < 6)
                    position[i] = ad[i];
                else
                    position[i] = ad[i + 3];

        } else
        if(ad.length == 9)
            position = ad;
        else
            throw new IllegalArgumentException("Position must be an array of 9 or 12 points");
    }

    public final double[] getPosition()
    {
        return position;
    }

    public final void setType(int i)
    {
        type = i;
    }

    public final int getType()
    {
        return type;
    }

    public final void validate()
        throws RentatixNumberedException
    {
        // Overlay, content URL and position share one message; the name check is last and has its
        // own, so a null or empty name is reported only when the rest is present.
        if(overlay == null)
            throw new RentatixNumberedException(R.string.rentatix_aura_validate_failed_error);
        if(contentUrl == null)
            throw new RentatixNumberedException(R.string.rentatix_aura_validate_failed_error);
        if(position == null)
            throw new RentatixNumberedException(R.string.rentatix_aura_validate_failed_error);
        if(name == null || "".equals(name))
            throw new RentatixNumberedException(R.string.rentatix_no_name_error);
        else
            return;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        String strings[] = new String[3];
        strings[0] = name;
        strings[1] = contentUrl;
        strings[2] = channelId;
        parcel.writeStringArray(strings);
        int ints[] = new int[3];
        boolean hasPosition;
        int positionCount;
        if(position != null)
            positionCount = position.length;
        else
            positionCount = 0;
        // The length is written first so the reader can size the array passed to readDoubleArray.
        ints[0] = positionCount;
        ints[1] = type;
        // privacy must not be null here, since getValue is called on it.
        ints[2] = privacy.getValue();
        parcel.writeIntArray(ints);
        if(position != null)
            hasPosition = true;
        else
            hasPosition = false;
        // One byte tells the reader whether position values follow.
        parcel.writeByte(((byte) (hasPosition ? 1 : 0)));
        if(position != null)
            parcel.writeDoubleArray(position);
        // Written after the position values and in the same order the constructor reads them.
        parcel.writeParcelable(overlay, flags);
        parcel.writeParcelable(location, flags);
    }

    public final void setLocation(Location location1)
    {
        location = location1;
    }


    /**
     * Rebuilds what writeToParcel wrote.
     */
    static final class AuraBeingCreatedCreator implements Parcelable.Creator<AuraBeingCreated> {

        @Override
        public AuraBeingCreated createFromParcel(Parcel parcel) {
            return new AuraBeingCreated(parcel);
        }

        @Override
        public AuraBeingCreated[] newArray(int size) {
            return new AuraBeingCreated[size];
        }
    }
}
