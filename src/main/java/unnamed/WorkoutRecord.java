/*
 * Defines a lite protobuf-style message with an int sequence and an optional header. A default
 * instance is registered when the class loads. The builder, parser and layout are all obtained
 * through dynamicMethod, and the static setters are how a builder changes fields.
 */
package unnamed;

public final class WorkoutRecord extends LiteMessage {
    private static final WorkoutRecord DEFAULT_INSTANCE;
    private static volatile MessageParser PARSER;
    /**
     * Bit 0 records that a header was set; setSequence sets no bit, so the sequence carries no
     * presence information.
     */
    private int bitField0;
    private int sequence;
    private RecordHeader header;

    static {
        LiteMessage.registerDefaultInstance(WorkoutRecord.class, DEFAULT_INSTANCE = new WorkoutRecord());
    }

    public static WorkoutRecord parseFrom(MessageInput input, ExtensionLookup extensions) throws InvalidMessageException {
        return (WorkoutRecord) LiteMessage.parseFrom(DEFAULT_INSTANCE, input, extensions);
    }

    public static void setSequence(WorkoutRecord workoutRecord, int sequence) {
        workoutRecord.sequence = sequence;
    }

    public static void setHeader(WorkoutRecord workoutRecord, RecordHeader header) {
        workoutRecord.header = header;
        workoutRecord.bitField0 |= 1;
    }

    public static WorkoutRecordBuilder newBuilder() {
        return (WorkoutRecordBuilder) WorkoutRecord.DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int operation) {
        // The operation code is mapped through a shared ordinal table before dispatch; codes
        // without a case throw.
        switch (DynamicMethodMap.ordinals[operation - 1]) {
            case 1:
                return new WorkoutRecord();
            case 2:
                return new WorkoutRecordBuilder(WorkoutRecord.DEFAULT_INSTANCE);
            case 3:
                final Object[] array = {"", "", ""};
                return new MessageLayout(WorkoutRecord.DEFAULT_INSTANCE, "", array);
            case 4:
                return WorkoutRecord.DEFAULT_INSTANCE;
            case 5:
                MessageParser parser = WorkoutRecord.PARSER;
                // Double-checked locking on the volatile PARSER, so at most one parser is
                // published even under concurrent first use.
                if (parser == null) {
                    synchronized (WorkoutRecord.class) {
                        parser = WorkoutRecord.PARSER;
                        if (parser == null) {
                            parser = new DefaultMessageParser();
                            WorkoutRecord.PARSER = parser;
                        }
                    }
                }
                return parser;
            case 6:
                return (byte)1;
            default:
                throw null;
        }
    }

    public final int getSequence() {
        return sequence;
    }

    public final RecordHeader getHeader() {
        // Never returns null: an unset header reads as the default header instance.
        final RecordHeader header = this.header;
        return (header == null) ? RecordHeader.getDefaultInstance() : header;
    }
}
