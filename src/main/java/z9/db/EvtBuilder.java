/*
 * Builds one Evt through chained calls, each of which writes into the same Evt and returns the
 * builder. dev and credAndCredHolder fill several refs at once from a device or a cred, while the
 * single-ref methods set one field each. The order of the calls decides which account ref remains.
 * isInaccurateHwTime lets a caller judge a device-reported time before passing it to hwDateTime.
 */
package z9.db;

import java.math.BigDecimal;

import org.joda.time.DateTime;

import z9.om.cred.Cred;
import z9.om.cred.CredPresentation;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCodeAndSubCode;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtModifier;
import z9.om.evt.EvtNodeRef;
import z9.om.evt.EvtPartitionRef;

/** Fills in an Evt step by step; DbFacade.saveEvt stores it. */
public class EvtBuilder {
    /** Device times before this are taken as a clock that was never set. */
    private static final DateTime EARLIEST_ACCURATE_HW_TIME = new DateTime(2010, 1, 1, 0, 0);
    /** Device times further ahead of the server than this are taken as a clock that runs wrong. */
    private static final long MAX_HW_TIME_AHEAD_MS = 24L * 60 * 60 * 1000;

    /**
     * getEvt hands out this very object, so builder calls made after getEvt still change it.
     */
    private final Evt evt = new Evt();

    public EvtBuilder() {
    }

    public EvtBuilder(EvtCodeAndSubCode evtCodeAndSubCode) {
        evt.setEvtCodeAndSubCode(evtCodeAndSubCode);
    }

    /**
     * A device time of 2009-12-31 is before the floor and counts as inaccurate. A time 25 hours
     * ahead of the server clock also counts, but one exactly 24 hours ahead does not, because the
     * test is strictly greater than. A null hwDateTime throws NullPointerException.
     */
    public static boolean isInaccurateHwTime(DateTime hwDateTime) {
        return hwDateTime.isBefore(EARLIEST_ACCURATE_HW_TIME)
                || hwDateTime.getMillis() - System.currentTimeMillis() > MAX_HW_TIME_AHEAD_MS;
    }

    public Evt getEvt() {
        return evt;
    }

    /**
     * The sub code is cleared so that a sub code set earlier cannot stay paired with a different
     * code.
     */
    public EvtBuilder evtCode(EvtCode evtCode) {
        evt.setEvtCode(evtCode);
        evt.setEvtSubCode(null);
        return this;
    }

    public EvtBuilder evtCodeAndSubCode(EvtCodeAndSubCode evtCodeAndSubCode) {
        evt.setEvtCodeAndSubCode(evtCodeAndSubCode);
        return this;
    }

    /** The device, and the account, node and partition it belongs to. */
    public EvtBuilder dev(Dev dev) {
        // The account and partition refs are always replaced, and become null when the device has
        // none. The node ref is written only when the device has a node, so an earlier node ref
        // survives a device without one.
        evt.setEvtDevRef(new EvtDevRef(dev));
        evt.setEvtAccountRef(dev.getAccount() == null ? null : new EvtAccountRef(dev.getAccount()));
        if (dev.getNode() != null) {
            evt.setEvtNodeRef(new EvtNodeRef(dev.getNode()));
        }
        evt.setEvtPartitionRef(dev.getPartition() == null ? null : new EvtPartitionRef(dev.getPartition()));
        return this;
    }

    public EvtBuilder evtDevRef(EvtDevRef evtDevRef) {
        evt.setEvtDevRef(evtDevRef);
        return this;
    }

    public EvtBuilder evtNodeRef(EvtNodeRef evtNodeRef) {
        evt.setEvtNodeRef(evtNodeRef);
        return this;
    }

    public EvtBuilder credAndCredHolder(Cred cred) {
        evt.setEvtCredRef(new EvtCredRef(cred));
        // The cred holder ref is set only when the cred has a holder; otherwise any earlier holder
        // ref stays.
        if (cred.getCredHolder() != null) {
            credHolder(cred.getCredHolder());
        }
        // The cred's account is only a fallback. After dev() with a device that has an account,
        // the device's account is kept. Calling dev() after this call replaces the ref with the
        // device's account, or with null.
        if (evt.getEvtAccountRef() == null && cred.getAccount() != null) {
            evt.setEvtAccountRef(new EvtAccountRef(cred.getAccount()));
        }
        return this;
    }

    public EvtBuilder credHolder(CredHolder credHolder) {
        evt.setEvtCredHolderRef(new EvtCredHolderRef(credHolder));
        return this;
    }

    public EvtBuilder evtCredRef(EvtCredRef evtCredRef) {
        evt.setEvtCredRef(evtCredRef);
        return this;
    }

    public EvtBuilder hwDateTime(DateTime hwDateTime) {
        // The time is stored as a java.util.Date, and null clears it.
        evt.setHwDateTime(hwDateTime == null ? null : hwDateTime.toDate());
        return this;
    }

    public EvtBuilder evtModifier(EvtModifier evtModifier) {
        // Modifiers add up across calls rather than replacing each other.
        evt.getEvtModifiers().add(evtModifier);
        return this;
    }

    public EvtBuilder evtModifier_CredPresentation(CredPresentation credPresentation) {
        evt.setCredPresentation(credPresentation);
        return this;
    }

    public EvtBuilder priority(int priority) {
        evt.setPriority(priority);
        return this;
    }

    public EvtBuilder rawValue(BigDecimal rawValue) {
        evt.setRawValue(rawValue);
        return this;
    }

    public EvtBuilder data(String data) {
        evt.setData(data);
        return this;
    }
}
