/*
 * Plain holder of a credential technology and the raw presented bytes for a present-credential
 * action. The byte array is stored and returned as the same reference, so a caller that modifies
 * it changes these parameters.
 */
package z9.om.dev.actions;

import z9.om.cred.CredTechnology;

/** Parameters of a present-credential action: what was presented, and how. */
public class PresentCredDevActionParams {

    private CredTechnology credTechnology;

    private byte[] credContents;

    public CredTechnology getCredTechnology() {
        return credTechnology;
    }

    public void setCredTechnology(CredTechnology credTechnology) {
        this.credTechnology = credTechnology;
    }

    public byte[] getCredContents() {
        return credContents;
    }

    public void setCredContents(byte[] credContents) {
        this.credContents = credContents;
    }
}
