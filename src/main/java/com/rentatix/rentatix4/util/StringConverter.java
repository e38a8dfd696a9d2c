package com.rentatix.rentatix4.util;

import android.content.Context;
import android.util.Pair;

import com.rentatix.rentatix.R;

/**
 * Utility for formatting numbers as strings
 *
 */
public class StringConverter {

    /**
     * Convert number of likes into "1 like" or "1.2k likes"
     *
     * @param context Context for translated strings
     * @param numLikes Number being converted
     * @return Conversion
     */
    public static String convertLikes(Context context, int numLikes) {
        String likeText;
        String likeNumber;

        // The number is formatted even for 1, where the singular string has no number in it.
        likeNumber = stringFromNumber(context, numLikes);

        // Only exactly 1 is singular, so 0 and negative counts take the plural form.
        if (numLikes == 1) {
            likeText = context.getString(R.string.rentatix_like_format);
        } else {
            likeText = context.getString(R.string.rentatix_likes_format, likeNumber);
        }

        return likeText;
    }

    /**
     * Split up number formats for likes button display
     *
     * @param context Context for string resources
     * @param numLikes Like number to format
     * @return String of the format pair of ("1.2k", "likes")
     */
    public static Pair<String, String> likesStrings(Context context, int numLikes) {
        String pluralString;
        if (numLikes == 1) {
            pluralString = context.getString(R.string.rentatix_like_single);
        } else {
            pluralString = context.getString(R.string.rentatix_likes_plural);
        }

        String numLikeString = stringFromNumber(context, numLikes);

        return new Pair<>(numLikeString, pluralString);
    }

    /**
     * Split up number formats for user auras button display
     *
     * @param context Context for string resources
     * @param numAuras Number of auras to format
     * @return String of the format pair of ("1.2k", "auras")
     */
    public static Pair<String, String> numAurasStrings(Context context, int numAuras) {
        String pluralString;
        if (numAuras == 1) {
            pluralString = context.getString(R.string.rentatix_aura_single);
        } else {
            pluralString = context.getString(R.string.rentatix_auras_plural);
        }

        String numAurasString = stringFromNumber(context, numAuras);

        return new Pair<>(numAurasString, pluralString);
    }

    /**
     * General conversion of number to pretty looking string with m/k formatting
     *
     * @param context Context for string templates
     * @param inputNumber Number to convert to a string
     * @return Converted string
     */
    private static String stringFromNumber(Context context, int inputNumber) {
        // Below 10,000 the full number is shown. Below 1,000,000 it becomes thousands, for example
        // 12,345 as (12, 3) and 123,456 as 123. Below 100,000,000 it becomes millions, and from
        // there on whole millions only.
        String string;
        if (inputNumber < 10000) {
            string = context.getString(R.string.rentatix_standard_number_format, inputNumber);
        } else if (inputNumber < 1000000) {
            final int JUST_THOUSANDS = inputNumber / 1000; //Just the thousands
            final int HUNDREDS = (inputNumber / 100) % 10; // The first decimal
            // From 100,000 up, and whenever the first decimal is 0, only whole thousands are
            // shown. Example: 10,050 gives 10.
            if ((HUNDREDS == 0) || (inputNumber >= 100000)) {
                string = context.getString(R.string.rentatix_k_single_format, JUST_THOUSANDS);
            } else {
                string = context.getString(R.string.rentatix_k_point_format, JUST_THOUSANDS, HUNDREDS);
            }
        } else if (inputNumber < 100000000) {
            final int JUST_MILLIONS = inputNumber / 1000000;
            final int TENTHOUSANDS = (inputNumber / 10000) % 10;
            final int HUNDREDTHOUSANDS = (inputNumber / 100000) % 10;

            // Example: 1,234,567 gives (1, 2, 3). At 10m and above the hundredths are dropped, so
            // 12,345,678 gives (12, 3).
            if ((TENTHOUSANDS != 0) && (inputNumber < 10000000)) { //two digits after the decimal, only below 10m
                string = context.getString(R.string.rentatix_m_two_point_format, JUST_MILLIONS, HUNDREDTHOUSANDS, TENTHOUSANDS);
            } else if (HUNDREDTHOUSANDS == 0) {
                string = context.getString(R.string.rentatix_m_single_format, JUST_MILLIONS);
            } else { //or we have just the 1st decimal place
                string = context.getString(R.string.rentatix_m_point_format, JUST_MILLIONS, HUNDREDTHOUSANDS);
            }
        } else {
            //Numbers of 100m and above are shown as whole millions
            final int JUST_MILLIONS = inputNumber / 1000000;
            string = context.getString(R.string.rentatix_m_single_format, JUST_MILLIONS);
        }

        return string;
    }
}
