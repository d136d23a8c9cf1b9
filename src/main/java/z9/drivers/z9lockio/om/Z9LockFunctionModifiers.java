/*
 * Two durations embedded in the door config's row. Both are Integer, so either may be null, and an
 * absent embedded object leaves both columns null.
 */
package z9.drivers.z9lockio.om;

import javax.persistence.Embeddable;

/** Settings that refine a Z9 Lock's function. Durations are in seconds. */
@Embeddable
public class Z9LockFunctionModifiers {

    private Integer ipbUnlockDuration;

    private Integer escapeAndReturnDuration;

    public Integer getIpbUnlockDuration() {
        return ipbUnlockDuration;
    }

    public void setIpbUnlockDuration(Integer ipbUnlockDuration) {
        this.ipbUnlockDuration = ipbUnlockDuration;
    }

    public Integer getEscapeAndReturnDuration() {
        return escapeAndReturnDuration;
    }

    public void setEscapeAndReturnDuration(Integer escapeAndReturnDuration) {
        this.escapeAndReturnDuration = escapeAndReturnDuration;
    }
}
