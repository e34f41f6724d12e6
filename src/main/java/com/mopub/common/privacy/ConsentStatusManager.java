package com.mopub.common.privacy;

public class ConsentStatusManager {

    /**
     * Sets the consent status on the given manager.
     *
     * @param pi The instance of the {@link PersonalInfoManager} to update
     * @param status The {@link ConsentStatus} to set for the current user
     */
    public static void setConsentStatus(final PersonalInfoManager pi, final ConsentStatus status) {
        // A null manager throws NullPointerException here; the status is passed on unchecked.
        pi.s(status);
    }

    public static boolean isInPotentialWhitelist(final PersonalInfoManager pi) {
        // Calling equals on the constant means a null consent status yields false rather than
        // throwing.
        return ConsentStatus.POTENTIAL_WHITELIST
                .equals(pi.getPersonalInfoConsentStatus());
    }
}
