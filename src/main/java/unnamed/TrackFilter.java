package unnamed;

/** Constant object whose instances decide which integer types are accepted. */
public final class TrackFilter {

  /**
   * The constructor is public, so kinds other than 0, 1 and 2 can exist; they all behave like
   * ONLY_TWO.
   */
  public static final TrackFilter NONE = new TrackFilter(0);
  public static final TrackFilter FILTERED = new TrackFilter(1);
  public static final TrackFilter ONLY_TWO = new TrackFilter(2);

  public final int kind;

  public TrackFilter(int type) {
    kind = type;
  }

  /** Kind 0 accepts nothing, kind 1 everything but types 3 and 5, any other kind only type 2. */
  public final boolean accepts(int type) {
    switch (kind) {
      case 0:
        return false;

      case 1:
        // Only 3 and 5 are excluded, so negative and unlisted types pass.
        return (type != 3) && (type != 5);

      default:
        return type == 2;
    }
  }
}
