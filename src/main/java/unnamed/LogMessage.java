/*
 * Builds log message text when asked: each instance holds a message kind and a PurchasesSource,
 * and invoke picks the text for that kind and puts a prefix from the source in front of it. The
 * prefix is rebuilt from source.prefixParts() on every call rather than stored. Most kinds return
 * a fixed sentence after the prefix. Kind 10 also captures a stack trace and fills it in through
 * StringFormats.formatInto. Because the class implements Function0, an instance can be passed
 * wherever a no-argument function returning the text is expected.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class LogMessage extends LambdaBase implements Function0 {
    /**
     * Chooses the message in invoke. Values 0 to 28 have their own case, and any other value,
     * negative ones included, falls through to the default text.
     */
    public final int kind;
    /**
     * Read on every invoke to build the prefix, so it must be non-null by the time invoke runs.
     */
    public final PurchasesSource source;

    /**
     * Always produces the kind 10 message. The scopeHolder argument is accepted but neither stored
     * nor read.
     */
    public LogMessage(PurchasesSource purchasesSource, ScopeHolder scopeHolder) {
        super(0);
        this.kind = 10;
        this.source = purchasesSource;
    }

    /**
     * Each case builds the prefix the same way and appends a sentence that starts with a space,
     * which keeps the prefix and the sentence apart.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Couldn't acknowledge purchase after restoring it, this most likely means the subscription has expired already or the product has already been acknowledged.");
            case 1:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Amazon doesn't support product changes");
            case 2:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Attempting to interact with the Amazon App Store while RevenueCat is configured not to complete purchases won't do anything. (See AmazonConfiguration.Builder.purchasesAreCompletedBy().) Please use syncAmazonPurchase to send purchases to RevenueCat instead.");
            case 3:
                // The %s placeholder stays in the returned text, because nothing in this case
                // fills it.
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Couldn't find sku for token %s");
            case 4:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Purchases is being configured using a proxy for RevenueCat");
            case 5:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Billing Service disconnected");
            case 6:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Not consuming in-app purchase according to server configuration. This is expected for non-consumable products. The user won't be able to purchase this product again.");
            case 7:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Activity passed into launchBillingFlow has a null intent, which may cause a crash. See https://github.com/RevenueCat/purchases-android/issues/381 for more information.");
            case 8:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Querying purchases");
            case 9:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" BillingClient connection retry already scheduled. Ignoring");
            case 10:
                // Unlike the other cases, the prefix and one separating space go into a
                // StringBuilder that is handed to formatInto, instead of being concatenated with
                // the sentence directly.
                StringBuilder builder = new StringBuilder().append(CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62)).append(' ');
                Object[] args = new Object[1];
                // Captures the current call stack for the message
                StringWriter stringWriter = new StringWriter();
                // The trace is taken when invoke runs, so it shows the path that called invoke,
                // not the place where this LogMessage was created.
                new Throwable().printStackTrace(new PrintWriter(stringWriter));
                args[0] = stringWriter.toString();
                // The single argument fills the one %s with the trace text, and the count 1
                // matches args.length.
                return StringFormats.formatInto(args, 1, "Billing is disconnected and purchase methods won't work. Stacktrace: %s", builder);
            case 11:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Couldn't consume purchase after restoring it, this most likely means the product has already been consumed.");
            case 12:
                // Kinds 12 and 13 return identical text.
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Vending CustomerInfo from cache.");
            case 13:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Vending CustomerInfo from cache.");
            case 14:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" No cached CustomerInfo, fetching from network.");
            case 15:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" CustomerInfo updated from network.");
            case 16:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" CustomerInfo updated from syncing pending purchases.");
            case 17:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Listener set");
            case 18:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" CustomerInfo updated, sending to listener.");
            case 19:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Sending latest CustomerInfo to listener.");
            case 20:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Cleaning previously sent tokens");
            case 21:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Google Advertising ID is all zeros, ignoring. Make sure you've added the 'com.google.android.gms.permission.AD_ID' permission in your AndroidManifest file.");
            case 22:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" NoSuchMethodError when getting advertising identifier. com.google.android.gms.ads library is not available.");
            case 23:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" We were expecting to be able to return a cached response, but we can't find it. Retrying call with a new ETag");
            case 24:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Configuring with UI preview mode user ID");
            case 25:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Identifying with empty App User ID will be treated as anonymous.");
            case 26:
                // As in kind 3, the %s placeholder stays in the returned text.
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Setting new anonymous App User ID - %s");
            case 27:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Called logOut but the current user is anonymous");
            case 28:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Logged out successfully");
            // Reached for kind 29 and for any value outside 0 to 28.
            default:
                return CollectionsKt.A(this.source.prefixParts(), "", null, null, null, 62).concat(" Start Offerings update from network.");
        }
    }

    /**
     * Stores kind with no range check, so an out-of-range kind does not fail here and yields the
     * default text later.
     */
    public LogMessage(PurchasesSource purchasesSource, int kind) {
        super(0);
        this.kind = kind;
        this.source = purchasesSource;
    }
}
