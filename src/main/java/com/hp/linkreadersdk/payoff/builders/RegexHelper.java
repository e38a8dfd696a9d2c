/*
 * Small regex utility. Both methods compile the expression case-insensitively on every call and
 * use only the first match found anywhere in the input.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.google.common.base.Optional;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexHelper
{

    public Optional<String> matchFirstGroup(final String expr, final String input)
    {
        final Pattern p = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
        final Matcher m = p.matcher(input);

        if (m.find())

        {
            return Optional.of(m.group(1));
        }
        return Optional.absent();
    }

    /**
     * On a match, returns exactly numberOfGroups entries, with null for optional groups that took
     * no part; on no match, returns an empty array, so callers must test its length.
     * numberOfGroups must not exceed the number of groups in expr, or group() throws.
     */
    public String[] matchGroups(final String expr, final String input, int numberOfGroups)
    {
        final Pattern p = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
        final Matcher m = p.matcher(input);
        String[] resultStrings;
        if (m.find())

        {
            resultStrings = new String[numberOfGroups];
            for (int i = 0; i < numberOfGroups; i++)
            {
                resultStrings[i] = m.group(i + 1);
            }
        }
        else
        {
            resultStrings = new String[0];
        }
        return resultStrings;
    }

}
