// Stand-in for Play services wearable's Asset: a blob referenced by digest from a DataItem.
package com.google.android.gms.wearable

import android.net.Uri
import android.os.ParcelFileDescriptor

class Asset(val data: ByteArray?, val digest: String?, val fd: ParcelFileDescriptor?, val uri: Uri?)
