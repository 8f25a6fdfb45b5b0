/*
 * Client-side binder proxy that asks a remote creator for a barcode detector.
 * createBarcodeDetector writes a wrapped context binder and a BoxHeightReader parcelable, sends
 * transaction 1, and turns the binder in the reply into a BoxLeftReader.
 */
package app.codec2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import wrapper.RemoteWrapper;

public final class NativeBarcodeDetectorCreatorProxy extends BaseProxy implements BoxTopWriter {
    public NativeBarcodeDetectorCreatorProxy(IBinder iBinder) {
        // The interface descriptor passed to the base identifies the remote interface and has to
        // match what the service side declares.
        super(iBinder, "com.google.android.gms.vision.barcode.internal.client.INativeBarcodeDetectorCreator");
    }

    @Override
    public final BoxLeftReader createBarcodeDetector(RemoteWrapper context, BoxHeightReader boxHeightReader) throws RemoteException {
        Parcel data = obtainParcel();
        int version = ParcelSupport.VERSION;
        data.writeStrongBinder(context);
        // The 1 marks a non-null parcelable ahead of its contents, following the AIDL convention.
        data.writeInt(1);
        boxHeightReader.writeToParcel(data, 0);
        Parcel transactForReply = transactForReply(data, 1);
        IBinder readStrongBinder = transactForReply.readStrongBinder();
        BoxLeftReader boxLeftReader = null;
        // A null binder yields a null detector. queryLocalInterface returns the local object when
        // the service lives in this process, and otherwise the binder is wrapped in a new
        // BoxLeftReader proxy.
        if (readStrongBinder != null) {
            IInterface local = readStrongBinder.queryLocalInterface("com.google.android.gms.vision.barcode.internal.client.INativeBarcodeDetector");
            boxLeftReader = local instanceof BoxLeftReader ? (BoxLeftReader) local : new BoxLeftReader(readStrongBinder);
        }
        // The reply is recycled only after its binder has been read out.
        transactForReply.recycle();
        return boxLeftReader;
    }
}
