package unnamed;

public final class ChannelIdSelector extends CurveParamsBase {
    public static final ChannelIdSelector CHANNEL_ID;

    static {
        // The only instance, bound to AIRSHIP_CHANNEL_ID; 2 goes unchanged to the base
        // constructor.
        ChannelIdSelector feature = new ChannelIdSelector(ReservedAttribute.AIRSHIP_CHANNEL_ID, 2);
        CHANNEL_ID = feature;
    }

    public ChannelIdSelector(ReservedAttribute id, int threadModeOverride) {
        super(id, threadModeOverride);
    }
}
