/*
 * Host stand-in: Robolectric's own shadow of PackageInstaller.Session only serves sessions that
 * its shadow PackageInstaller made. This one lets a Session work against the package service
 * stand-in (PackageService): its file is written straight to the descriptor that the service
 * opens; everything else runs the platform's code over the service's session binder.
 */
package host;

import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class SessionShadow {

    @RealObject
    private PackageInstaller.Session mRealSession;

    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes)
            throws IOException {
        IPackageInstallerSession session = ReflectionHelpers.getField(mRealSession, "mSession");
        try {
            return new ParcelFileDescriptor.AutoCloseOutputStream(
                    session.openWrite(name, offsetBytes, lengthBytes));
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }

    /**
     * A stream that is not a FileOutputStream throws ClassCastException here, where the platform
     * throws IllegalArgumentException for a stream it did not open.
     */
    @Implementation
    protected void fsync(OutputStream out) throws IOException {
        ((FileOutputStream) out).getFD().sync();
    }
}
