/*
 * Exposes postMessage to page JavaScript and passes each message, along with this bridge, to
 * host.a.H inside an om2 built with 15.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

public final class JsBridge {
    public final String name;
    public final rr1 host;

    public JsBridge(String name, rr1 host) {
        this.name = name;
        this.host = host;
    }

    @JavascriptInterface
    public void postMessage(@NonNull final String message) {
        host.a.H(new om2(15, this, message));
    }
}
