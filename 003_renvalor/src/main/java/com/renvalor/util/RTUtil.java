/*
 * Holds fixed test mailbox addresses and hands them out as a list.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

public class RTUtil {
    public static final String REGRESSION_TEST_EMAIL = "regression-qa@mail.example";
    public static final String REGRESSION_TEST_EMAIL_CORPORATE = "corporate-qa@mail.example";
    public static final String TEST_EMAIL = "cloud-qa@mail.example";
    /**
     * Builds a new mutable list on each call, ordered test, regression, corporate, so callers may
     * change it freely.
     */
    public static final List<String> getTestEmailIds() {
        List<String> emailIds = new ArrayList<>();
        emailIds.add(TEST_EMAIL);
        emailIds.add(REGRESSION_TEST_EMAIL);
        emailIds.add(REGRESSION_TEST_EMAIL_CORPORATE);
        return emailIds;
    }

}
