/*
 * Wraps a required name and a Bundle of extras so they can cross Android process boundaries as a
 * Parcel.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public final class NamedBundleParcel extends ParcelableBase {
    @NotNull
    public static final Parcelable.Creator<NamedBundleParcel> CREATOR = new ParcelCreators(16);
    public final String name;
    public final Bundle extras;

    public NamedBundleParcel(String name, Bundle extras) {
        super(0);
        // Each getClass call throws NullPointerException on null, so both fields are non-null once
        // construction finishes.
        name.getClass();
        extras.getClass();
        this.name = name;
        this.extras = extras;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.getClass();
        // The name is written as field 1 and the bundle as field 2, both framed between
        // beginHeader and finishHeader.
        int header = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, this.name);
        ParcelWriter.writeBundle(parcel, 2, this.extras);
        ParcelWriter.finishHeader(parcel, header);
    }
}
