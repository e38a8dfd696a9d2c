package com.hp.linkreadersdk.utils;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.payoff.builders.RegexHelper;

/**
 * RegexHelper under the name the intent factories use.
 */
public class PatternExtractor extends RegexHelper {

    public Optional<String> extractFirstMatchPattern(String regex, String input) {
        return matchFirstGroup(regex, input);
    }
}
