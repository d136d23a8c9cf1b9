package z9.om.cred.dataformat.binary;

/** Kind of binary format element. */
public enum BinaryElementType {
    FIELD
}
