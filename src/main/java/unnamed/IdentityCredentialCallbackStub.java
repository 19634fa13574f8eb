/*
 * Holds a version number and a task completion source in a binder stub, which registers itself as
 * the local implementation of the identity-credential callbacks interface descriptor.
 */
package unnamed;

import android.os.IInterface;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class IdentityCredentialCallbackStub extends RemoteStub implements IInterface {
    public final int version;
    public final TaskCompletionSource callback;

    public IdentityCredentialCallbackStub(int version, TaskCompletionSource callback) {
        super(5);
        this.version = version;
        this.callback = callback;
        attachInterface(this, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks");
    }
}
