/*
 * An immutable outcome of processing a presented credential; the two constructors fill disjoint
 * fields, so a result holds either a message or bits and references, never both.
 */
package z9.platform;

import z9.drivers.access.dataformat.BitBuffer;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;

/**
 * What a {@link PresentCredProcessor} made of a presented credential: on success its bits and,
 * when it names a stored cred, that cred and its holder; on failure the reason.
 */
public class PresentCredProcessorResult {

    private final boolean success;
    private final String message;
    private final EvtCredRef evtCredRef;
    private final EvtCredHolderRef evtCredHolderRef;
    private final BitBuffer bitBuffer;

    /** A result without bits, e.g. a failure and its reason. */
    public PresentCredProcessorResult(boolean success, String message) {
        // success is taken as given, so this constructor can also make a success that carries a
        // message but no bits; callers cannot assume a success has a BitBuffer.
        this.success = success;
        this.message = message;
        this.evtCredRef = null;
        this.evtCredHolderRef = null;
        this.bitBuffer = null;
    }

    /** A successful result; evtCredRef and evtCredHolderRef may be null. */
    public PresentCredProcessorResult(EvtCredRef evtCredRef, EvtCredHolderRef evtCredHolderRef, BitBuffer bitBuffer) {
        // Always a success, and message is null.
        this.success = true;
        this.message = null;
        this.evtCredRef = evtCredRef;
        this.evtCredHolderRef = evtCredHolderRef;
        this.bitBuffer = bitBuffer;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public EvtCredRef getEvtCredRef() {
        return evtCredRef;
    }

    public EvtCredHolderRef getEvtCredHolderRef() {
        return evtCredHolderRef;
    }

    public BitBuffer getBitBuffer() {
        return bitBuffer;
    }

    @Override
    public String toString() {
        // Prints each field through its own toString, so the bits and references appear as those
        // classes render them.
        return "PresentCredProcessorResult [success=" + success + ", message=" + message + ", evtCredRef=" + evtCredRef
                + ", evtCredHolderRef=" + evtCredHolderRef + ", bitBuffer=" + bitBuffer + "]";
    }
}
