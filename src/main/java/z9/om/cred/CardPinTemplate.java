/*
 * Embeddable part of CredTemplate that says how its credentials are read: the required technology,
 * the data layout they follow, and optional PIN length bounds.
 */
package z9.om.cred;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.cred.datalayout.DataLayout;

/** How credentials of a template are read: technology and data layout. */
@Embeddable
public class CardPinTemplate {

    /** True when any of the account's data layouts may be used instead of dataLayout. */
    private Boolean anyDataLayout;

    /**
     * Stored as the constant's name, so renaming a CredTechnology constant breaks rows already
     * saved, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private CredTechnology credTechnology;

    /**
     * References a shared DataLayout entity, so many templates may point at the same layout.
     */
    @ManyToOne
    private DataLayout dataLayout;

    /** Shortest PIN the template's creds may have; null when it does not say. */
    private Integer minPinLength;

    /** Longest PIN the template's creds may have; null when it does not say. */
    private Integer maxPinLength;

    /**
     * May return null, which is distinct from false, so callers must check for null before
     * unboxing.
     */
    public Boolean getAnyDataLayout() {
        return anyDataLayout;
    }

    public void setAnyDataLayout(Boolean anyDataLayout) {
        this.anyDataLayout = anyDataLayout;
    }

    public CredTechnology getCredTechnology() {
        return credTechnology;
    }

    public void setCredTechnology(CredTechnology credTechnology) {
        this.credTechnology = credTechnology;
    }

    public DataLayout getDataLayout() {
        return dataLayout;
    }

    public void setDataLayout(DataLayout dataLayout) {
        this.dataLayout = dataLayout;
    }

    public Integer getMinPinLength() {
        return minPinLength;
    }

    public void setMinPinLength(Integer minPinLength) {
        this.minPinLength = minPinLength;
    }

    public Integer getMaxPinLength() {
        return maxPinLength;
    }

    public void setMaxPinLength(Integer maxPinLength) {
        this.maxPinLength = maxPinLength;
    }
}
