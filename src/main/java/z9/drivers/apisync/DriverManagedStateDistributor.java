/*
 * Keeps one expiry time per device unid, in epoch milliseconds, in the map handed to the
 * constructor. claim stores now plus claimMillis only when no unexpired time is there, and renew
 * only when one is. release removes the time, so a lapsed or released claim must be taken again
 * with claim. All three methods lock this object, so another call on it never splits a check from
 * its write.
 */
package z9.drivers.apisync;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.om.evt.EvtDevRef;

/**
 * Shares out the devices of one platform among the driver instances that manage it: a device is
 * worked on only by the instance that holds its claim. Claims lapse after a time unless renewed.
 */
public class DriverManagedStateDistributor {
    private static final Logger logger = LogManager.getLogger(DriverManagedStateDistributor.class);

    private final String driverName;
    private final long claimMillis;
    private final Map<Integer, Long> claimExpiries;

    public DriverManagedStateDistributor(String driverName, long claimMillis, Map<Integer, Long> claimExpiries) {
        this.driverName = driverName;
        this.claimMillis = claimMillis;
        this.claimExpiries = claimExpiries;
    }

    /** Takes the device's claim for this instance; false when another holds it. */
    public synchronized boolean claim(EvtDevRef devRef, String purpose) {
        long now = System.currentTimeMillis();
        Long expiry = claimExpiries.get(devRef.getUnid());
        // An expiry equal to now counts as lapsed. With claimMillis 30000, a claim at 1000 stores
        // 31000; at 31000 claim succeeds again while renew fails.
        if (expiry != null && expiry > now) {
            logger.debug(driverName + ": " + purpose + ": already claimed: " + devRef);
            return false;
        }
        claimExpiries.put(devRef.getUnid(), now + claimMillis);
        return true;
    }

    /** Extends a claim this instance holds; false when it has lapsed. */
    public synchronized boolean renew(EvtDevRef devRef, String purpose) {
        long now = System.currentTimeMillis();
        Long expiry = claimExpiries.get(devRef.getUnid());
        if (expiry == null || expiry <= now) {
            logger.debug(driverName + ": " + purpose + ": claim lapsed: " + devRef);
            return false;
        }
        claimExpiries.put(devRef.getUnid(), now + claimMillis);
        return true;
    }

    public synchronized void release(EvtDevRef devRef, String purpose) {
        claimExpiries.remove(devRef.getUnid());
    }
}
