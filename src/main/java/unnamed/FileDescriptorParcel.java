/*
 * Packs an integer id and a ParcelFileDescriptor into an Android Parcel using ParcelWriter's
 * header-framed field layout.
 */
package unnamed;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class FileDescriptorParcel extends ParcelableBase {
    public static final Parcelable.Creator<FileDescriptorParcel> CREATOR = new FileParcelCreators(0);
    public final int id;
    public final ParcelFileDescriptor fileDescriptor;

    public FileDescriptorParcel(int id, ParcelFileDescriptor fileDescriptor) {
        super(0);
        this.id = id;
        this.fileDescriptor = fileDescriptor;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginHeader returns a token that finishHeader needs once all fields are written. The
        // fields written in between are tagged 2 for id and 3 for the descriptor.
        int header = ParcelWriter.beginHeader(parcel, 20293);
        ParcelWriter.writeInt(parcel, 2, this.id);
        // The write flags are passed through unchanged to the descriptor.
        ParcelWriter.writeParcelable(parcel, 3, this.fileDescriptor, flags);
        ParcelWriter.finishHeader(parcel, header);
    }
}
