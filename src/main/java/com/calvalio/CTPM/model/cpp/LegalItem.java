/*
 * Holds the license notice for one feed. Lombok generates getters, equals, hashCode and toString.
 * The date is the only field with a setter.
 */
package com.calvalio.CTPM.model.cpp;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class LegalItem {
    private String feedName;
    private String license;
    private String licenseURL;
    @Setter
    @Getter
    private Date date;

    public LegalItem(String legalFeedName, String legalLicense, String legalLicenseURL, long unixTime) {
        this.feedName = legalFeedName;
        this.license = legalLicense;
        this.licenseURL = legalLicenseURL;
        // The input counts seconds since 1970 and Date needs milliseconds, so 1,700,000,000
        // becomes 1,700,000,000,000.
        this.date = new Date(unixTime * 1000);
    }
}
