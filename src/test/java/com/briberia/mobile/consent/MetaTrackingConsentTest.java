/*
 * Table-checks MetaTrackingConsent.decide over four inputs: a leading integer, a string of purpose
 * digits, a partner string and the UMP consent status. The cases cover the results ALLOW, DENY and
 * UNKNOWN. Most lines change one input of the allowing case, so a failure points at the rule that
 * broke.
 */
package com.briberia.mobile.consent;

import static org.junit.Assert.assertEquals;

import com.briberia.mobile.consent.MetaTrackingConsent.Decision;
import com.google.android.ump.ConsentInformation.ConsentStatus;

import org.junit.Test;

/** The Meta tracking decision that ConsentManager applies after each consent update. */
public class MetaTrackingConsentTest {
    @Test
    public void metaTrackingNeedsTheTcfPurposesAndMetaAsPartner() {
        assertEquals(Decision.ALLOW, MetaTrackingConsent.decide(1, "1111111", "2~89.100~dv.5", ConsentStatus.UNKNOWN));
        // The purposes differ from the allowing case only in the third digit, which is 0 here.
        assertEquals(Decision.DENY, MetaTrackingConsent.decide(1, "1101111", "2~89~dv.5", ConsentStatus.UNKNOWN));
        assertEquals(Decision.DENY, MetaTrackingConsent.decide(1, "111", "2~89", ConsentStatus.UNKNOWN));
        // Here 89 appears only after "dv.", not in the list after the "2~" prefix, so the result
        // is deny.
        assertEquals(Decision.DENY, MetaTrackingConsent.decide(1, "1111111", "2~100~dv.89", ConsentStatus.UNKNOWN));
        // A prefix other than "2~", or an empty list after the prefix, denies.
        assertEquals(Decision.DENY, MetaTrackingConsent.decide(1, "1111111", "3~89", ConsentStatus.UNKNOWN));
        assertEquals(Decision.DENY, MetaTrackingConsent.decide(1, "1111111", "1~", ConsentStatus.UNKNOWN));
        // With a leading 0 the strings are not needed: null purposes and partners still allow.
        assertEquals(Decision.ALLOW, MetaTrackingConsent.decide(0, null, null, ConsentStatus.UNKNOWN));
        // With -1 the consent status decides: NOT_REQUIRED allows, while UNKNOWN gives UNKNOWN
        // even with strings that allow under 1.
        assertEquals(Decision.ALLOW, MetaTrackingConsent.decide(-1, null, null, ConsentStatus.NOT_REQUIRED));
        assertEquals(Decision.UNKNOWN, MetaTrackingConsent.decide(-1, "1111111", "2~89", ConsentStatus.UNKNOWN));
    }
}
