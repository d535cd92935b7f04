/*
 * Wraps the keyword map given for one ad load and flattens its values into one string.
 */
package com.taltator.zalvelin.module;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The keywords handed to one ad load: a map of keys to their values, or none.
 */
public class TargetingInformation {
    private final Map<String, List<String>> keywords;

    public TargetingInformation(Map<String, List<String>> keywords) {
        this.keywords = keywords;
    }

    public boolean hasKeywordTargeting() {
        return keywords != null && !keywords.isEmpty();
    }

    /**
     * Keys are dropped and values joined in map order, so {a=[x,y], b=[z]} with "," gives "x,y,z";
     * the map is read without a null check, so call this only when hasKeywordTargeting is true.
     */
    public String getValuesAsString(String separator) {
        List<String> values = new ArrayList<>();
        for (List<String> keyValues : keywords.values()) {
            values.addAll(keyValues);
        }
        return TextUtils.join(separator, values);
    }
}
