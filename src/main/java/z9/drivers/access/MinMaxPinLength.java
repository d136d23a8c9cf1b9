/*
 * Carries the two results of DoorAccessTransaction.determineMinMaxPinLength; both are fixed at
 * construction, and -1 stands for a bound that no template sets.
 */
package z9.drivers.access;

/** The shortest and longest PIN a set of cred templates allows; -1 when none says. */
public class MinMaxPinLength {

    private final int minPinLength;

    private final int maxPinLength;

    public MinMaxPinLength(int minPinLength, int maxPinLength) {
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }
}
