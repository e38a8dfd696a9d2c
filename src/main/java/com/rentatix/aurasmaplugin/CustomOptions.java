package com.rentatix.aurasmaplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentatix.aurasmaplugin.annotations.KeepCustomPlugin;
import com.rentatix.aurasmaplugin.errors.RentatixPluginErrorType;
import com.rentatix.aurasmaplugin.errors.RentatixPluginException;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class used to customise the Rentatix App experience. Methods of customisation are either
 * replacing Rentatix resources (e.g. drawables) or changing the way the Rentatix App operates by
 * enabling or disabling some functions.
 *
 * If a resource is set to {@link CustomOptions#DEFAULT} the default Rentatix App version of a resource
 * will be used instead. If a resource is set to {@link CustomOptions#DISABLED} it will either not be
 * displayed, if it is possible to disable it, or the default used.
 *
 * @see CustomisableResource
 * @see EnableableOption
 */
@KeepCustomPlugin
public final class CustomOptions  implements Parcelable
{
    /**
     * A keyvalue for adding a {@link CustomOptions} to an Intent.
     */
    public static final String INTENT_KEY = "CustomOptions";

    /**
     * Set a {@link CustomisableResource} to use the default resource.
     */
    @KeepCustomPlugin
    public static final int DEFAULT = 0;

    /**
     * Set a {@link CustomisableResource} to be 'disabled'.
     *
     * Behaviour depends on the resource.
     */
    @KeepCustomPlugin
    public static final int DISABLED = -1;

    /**
     * The set of {@link CustomisableResource} Ids to test for.
     *
     * The values of an {@link Integer} in this map are resource Ids.
     *
     * If the value of {@link CustomisableResource} is not set or {@link CustomOptions#DEFAULT}
     * the default value will apply.
     *
     * If the value of {@link CustomisableResource} is {@link CustomOptions#DISABLED}, the element
     * is disabled.
     */
    private final Map<CustomisableResource, Integer> customisableResourcesMap;

    /**
     * The set of {@link EnableableOption} Keys to test for.
     *
     * Any option not set in here or any set option with a null value will use the default value.
     */
    private final Map<EnableableOption, Boolean> enableableOptionsMap;

    /**
     * Default constructor
     */
    @KeepCustomPlugin
    public CustomOptions()
    {
        // All resources default to 0
        customisableResourcesMap = new HashMap<CustomisableResource,Integer>(CustomisableResource.values().length);
        // Every resource gets an explicit DEFAULT entry, so a fresh instance never yields null
        // from the map.
        for (final CustomisableResource res: CustomisableResource.values())
            customisableResourcesMap.put(res, 0);

        // Options start at their enum defaults, matching what an unset option would report.
        enableableOptionsMap = new HashMap<EnableableOption, Boolean>(EnableableOption.values().length);
        for (final EnableableOption option: EnableableOption.values())
            enableableOptionsMap.put(option, option.getDefaultValue());
    }

    /**
     * Set a resource to a new value
     *
     * If the new resource value is {@link CustomOptions#DEFAULT} the default resource will be used
     * instead. Otherwise the new resource Id will be tested against the given {@link CustomisableResource}
     * to verify it is a valid Id.
     *
     * If the new resource value is {@link CustomOptions#DISABLED}, the element will be disabled,
     * if the element may be disabled.
     *
     * @param context of the application
     * @param customisableResource the resource to replace
     * @param newResourceValue the new resource Id to use
     */
    @KeepCustomPlugin
    public void setCustomisableResource(final Context context, final CustomisableResource customisableResource, final int newResourceValue)
            throws RentatixPluginException
    {
        // Checked first because the other exceptions are built from the context.
        if (context == null)
            throw new RentatixPluginException("Context is null", new NullPointerException("context cannot be null"), RentatixPluginErrorType.RENTATIX_PARAMETER_IS_NULL);

        if (customisableResource == null)
            throw new RentatixPluginException(context, new NullPointerException("customisableResource cannot be null"), RentatixPluginErrorType.RENTATIX_PARAMETER_IS_NULL);

        // DEFAULT (0) and DISABLED (-1) are stored without any lookup. Any other value must
        // resolve in the app's resources or the call throws and the stored value is left
        // unchanged.
        if (newResourceValue != DISABLED && newResourceValue != DEFAULT)
            //  If it is 0 or -1 we can ignore the safety checks below. DEFAULT is obvious, and DISABLED should be equally safe
            try
            {
                // Each resource is checked against the type it expects: string, drawable or
                // layout. A new constant without a case here falls to the default branch, which
                // rejects every value other than 0 and -1.
                switch (customisableResource)
                {
                    case facebookText:
                    case twitterText:
                    case generalSocialNetworksText:
                        context.getResources().getString(newResourceValue); break;

                    case likeButton:
                        context.getResources().getDrawable(newResourceValue); break;

                    case helpButton:
                    case flashButton:
                    case geoButton:
                    case screenshotButton:
                    case splashImage:
                    case watermarkImage:
                        context.getResources().getDrawable(newResourceValue); break;

                    case guide:
                        context.getResources().getLayout(newResourceValue); break;

                    default:
                        throw new RentatixPluginException(context, new NullPointerException("customisableResource is unknown"), RentatixPluginErrorType.RENTATIX_PARAMETER_IS_NULL);
                }
            }
            catch (final Resources.NotFoundException e)
            {
                // A missing Id becomes a plugin error of type RENTATIX_RESOURCE_NOT_FOUND wrapping
                // the original exception.
                throw new RentatixPluginException(context,e,RentatixPluginErrorType.RENTATIX_RESOURCE_NOT_FOUND);
            }

        // Reached only for DEFAULT, DISABLED or an Id that resolved.
        customisableResourcesMap.put(customisableResource, newResourceValue);
    }

    /**
     * Enabled or disable an {@link EnableableOption}
     *
     * @param context of the application
     * @param enableableOption the option to enable or disable
     * @param newValue true to enable, false to disable
     */
    @KeepCustomPlugin
    public void setEnableableOption(final Context context, final EnableableOption enableableOption, final boolean newValue)
            throws RentatixPluginException
    {
        if (context == null)
            throw new RentatixPluginException("Context is null", new NullPointerException("context cannot be null"), RentatixPluginErrorType.RENTATIX_PARAMETER_IS_NULL);

        if (enableableOption == null)
            throw new RentatixPluginException(context, new NullPointerException("enableableOption cannot be null"), RentatixPluginErrorType.RENTATIX_PARAMETER_IS_NULL);

        enableableOptionsMap.put(enableableOption, newValue);
    }

    /**
     * Get the value of a {@link CustomisableResource}
     *
     * @param customisableResource the resource to get the value for
     * @return the resource Id for that resource,
     * or {@link CustomOptions#DEFAULT} or {@link CustomOptions#DISABLED}
     */
    public int getCustomisableResourceValue(final CustomisableResource customisableResource)
    {
        // Every constructor fills all constants, so null here only comes from a null key, which
        // reads as DEFAULT.
        final Integer resourceVal = customisableResourcesMap.get(customisableResource);
        return resourceVal == null ? DEFAULT : resourceVal;
    }

    /**
     * Get the setting of an {@link EnableableOption} .
     *
     * @param enableableOption the option to get the setting for
     * @return true if this option is enabled, false if not.
     */
    boolean isOptionEnabled(final EnableableOption enableableOption)
    {
        // Unlike the resource getter, a null option is not tolerated: the fallback below calls a
        // method on it.
        Boolean optionEnabled = enableableOptionsMap.get(enableableOption);

        if (optionEnabled == null)
            optionEnabled = enableableOption.getDefaultValue();

        return optionEnabled;
    }

    /**
     * Returns a {@link CustomOptions} from SharedPreferences if one is present.
     * If not, returns a {@link CustomOptions} for default values, allowing for SharedPreferences to be used as a kind of factory method.
     * @param context used to reach the application's SharedPreferences
     * @return A {@link CustomOptions}
     */
    public static CustomOptions getFromSharedPrefs(final Context context)
    {
        // Reads the application's preferences file named after the package, the same file written
        // and cleared below. Missing keys give defaults, so this always returns an instance.
        return new CustomOptions(context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE));
    }

    /**
     * Constructor reading the values from {@link SharedPreferences}
     * @param sharedPreferences the preferences to read from
     */
    private CustomOptions(final SharedPreferences sharedPreferences)
    {
        // Keys are the enum constant names; renaming a constant leaves its stored value unread and
        // it comes back as DEFAULT.
        customisableResourcesMap = new HashMap<CustomisableResource,Integer>(CustomisableResource.values().length);
        for (final CustomisableResource res: CustomisableResource.values())
            customisableResourcesMap.put(res, sharedPreferences.getInt(res.name(), DEFAULT));

        enableableOptionsMap = new HashMap<EnableableOption, Boolean>(EnableableOption.values().length);
        // Missing keys fall back to each option's enum default.
        for (final EnableableOption option: EnableableOption.values())
            enableableOptionsMap.put(option, sharedPreferences.getBoolean(option.name(), option.getDefaultValue()));
    }

    /**
     * Write the current {@link CustomOptions}'s various values to {@link SharedPreferences}.
     * @param context used to reach the application's SharedPreferences
     */
    void writeToSharedPrefs(final Context context)
    {
        // Every entry is written, defaults included. apply() updates memory at once and writes to
        // disk in the background.
        final SharedPreferences.Editor sharedPrefsEditor = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        for (final Map.Entry<CustomisableResource, Integer> customResEntry : customisableResourcesMap.entrySet())
            sharedPrefsEditor.putInt(customResEntry.getKey().name(), customResEntry.getValue());

        for (final Map.Entry<EnableableOption, Boolean> enabEntry : enableableOptionsMap.entrySet())
            sharedPrefsEditor.putBoolean(enabEntry.getKey().name(), enabEntry.getValue());
        sharedPrefsEditor.apply();
    }

    /**
     * Clear out the entries written by {@link CustomOptions} to {@link SharedPreferences} for this package.
     * @param context used to reach the application's SharedPreferences
     */
    static void clearFromSharedPrefs(final Context context)
    {
        // Removes only keys named after the enum constants; other entries in the package's
        // preferences stay.
        final SharedPreferences.Editor sharedPrefsEditor = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        for (final CustomisableResource res : CustomisableResource.values())
            sharedPrefsEditor.remove(res.name());

        for (final EnableableOption option : EnableableOption.values())
            sharedPrefsEditor.remove(option.name());
        sharedPrefsEditor.apply();
    }

    //region Plumbing for Parcelling

    public static final Parcelable.Creator<CustomOptions> CREATOR = new Parcelable.Creator<CustomOptions>()
    {
        @Override
        public CustomOptions createFromParcel(Parcel in) {
            return new CustomOptions(in);
        }

        @Override
        public CustomOptions[] newArray(int size) {
            return new CustomOptions[size];
        }
    };

    /**
     * Constructor for Parcelling
     * @param parcel the parcel to read from
     */
    public CustomOptions(final Parcel parcel)
    {
        // The int array is written before the boolean array, and must be read back in that same
        // order.
        customisableResourcesMap = getCustomisableResourcesFromParcel(parcel);
        enableableOptionsMap = getEnableableOptionsFromParcel(parcel);
    }

    private static Map<CustomisableResource, Integer> getCustomisableResourcesFromParcel(final Parcel parcel)
    {
        // Values are matched to constants by position in values(), so writer and reader need the
        // same enum order and count.
        final int[] custResValues = new int[CustomisableResource.values().length];
        parcel.readIntArray(custResValues);

        int i = 0;
        final Map<CustomisableResource, Integer> customisableResourcesMap = new HashMap<CustomisableResource,Integer>(CustomisableResource.values().length);
        for (final CustomisableResource res : CustomisableResource.values())
            customisableResourcesMap.put(res, custResValues[i++]);
        return customisableResourcesMap;
    }

    private static Map<EnableableOption, Boolean> getEnableableOptionsFromParcel(final Parcel parcel)
    {
        final boolean[] enabValues = new boolean[EnableableOption.values().length];
        // Same positional rule as the resources: index i belongs to values()[i].
        parcel.readBooleanArray(enabValues);

        int ii = 0;
        final Map<EnableableOption, Boolean> enableableOptionsMap = new HashMap<EnableableOption, Boolean>(EnableableOption.values().length);
        for (final EnableableOption option: EnableableOption.values())
            enableableOptionsMap.put(option, enabValues[ii++]);

        return enableableOptionsMap;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        writeCustomisableResources(dest);
        writeEnableableOptions(dest);
    }

    private void writeCustomisableResources(final Parcel dest)
    {
        // Position i holds the value for values()[i], which the parcel reader relies on.
        final int[] custResValues = new int[CustomisableResource.values().length];
        int i = 0;
        for (final CustomisableResource res : CustomisableResource.values())
            custResValues[i++] = getCustomisableResourceValue(res);

        dest.writeIntArray(custResValues);
    }

    private void writeEnableableOptions(final Parcel dest)
    {
        final boolean[] custOptValues = new boolean[EnableableOption.values().length];
        int i = 0;
        // isOptionEnabled resolves nulls to defaults, so no null reaches the primitive array.
        for (final EnableableOption option : EnableableOption.values())
            custOptValues[i++] = isOptionEnabled(option);

        dest.writeBooleanArray(custOptValues);
    }
    //endregion
}
