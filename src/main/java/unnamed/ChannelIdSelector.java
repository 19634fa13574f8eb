/*
 * Pairs a ReservedAttribute with an int through CurveParamsBase.
 */
package unnamed;

public final class ChannelIdSelector extends CurveParamsBase {
    public static final ChannelIdSelector CHANNEL_ID;

    static {
        // Built once at class load, with override value 2.
        CHANNEL_ID = new ChannelIdSelector(ReservedAttribute.AIRSHIP_CHANNEL_ID, 2);
    }

    public ChannelIdSelector(ReservedAttribute id, int threadModeOverride) {
        super(id, threadModeOverride);
    }
}
