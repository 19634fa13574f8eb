/*
 * Unchecked exception whose fixed message says that required message fields were missing.
 */
package unnamed;

public final class UninitializedMessageException extends RuntimeException
{
    public UninitializedMessageException() {
        super("Message was missing required fields.  (Lite runtime could not determine which fields were missing).");
    }
}
