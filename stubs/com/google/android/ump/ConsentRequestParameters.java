package com.google.android.ump;

/** Stand-in for Google UMP's consent request parameters, which no registry here serves. */
public class ConsentRequestParameters {
    /**
     * Kept but never read here, unlike in the UMP SDK.
     */
    final boolean underAgeOfConsent;

    ConsentRequestParameters(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public static class Builder {
        private boolean underAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            underAgeOfConsent = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAgeOfConsent);
        }
    }
}
