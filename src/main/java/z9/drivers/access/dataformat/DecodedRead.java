/*
 * Holds the ordered field values of one read; decode builds it, and encode looks fields up in it.
 */
package z9.drivers.access.dataformat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import z9.om.cred.dataformat.DataFormatField;

/** The fields of a credential read, as a data format decodes them or as they are to be encoded. */
public class DecodedRead {

    private final List<DecodedReadElement> elements;

    public DecodedRead(DecodedReadElement[] elements) {
        // Copied into an ArrayList so the list can grow and stays separate from the caller's
        // array.
        this.elements = new ArrayList<>(Arrays.asList(elements));
    }

    /** The elements, in order; may be added to. */
    public List<DecodedReadElement> getElements() {
        return elements;
    }

    /** The elements of field, in order. */
    public List<DecodedReadElement> getElementsMatchingField(DataFormatField field) {
        List<DecodedReadElement> result = new ArrayList<>();
        for (DecodedReadElement e : elements) {
            // Matches by reference, not by equals: the field must be the same instance the element
            // was built with.
            if (e.getField() == field) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "DecodedRead" + elements;
    }
}
