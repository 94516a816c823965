/*
 * Filters and renames classes while stored CryptData blobs are deserialized. readClassDescriptor
 * runs for each class descriptor in the stream, resolves an accepted name to a local class, and
 * rejects the rest before any object is built.
 */
package digital.mivalia.cmahelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Stored blobs name their classes as "<appID>.data.CryptData$...". This stream maps those four
 * names to the nested classes in this package and refuses every other class but byte[].
 */
public class CustomCryptDataInputStream extends ObjectInputStream {
    public CustomCryptDataInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor()
            throws IOException, ClassNotFoundException {
        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

        Class localClass;

        try {
            String name = resultClassDescriptor.getName();
            // Uses the current CmaHelperPlugin.appID, which execute sets.
            if (name.equals(CmaHelperPlugin.appID + ".data.CryptData$CP_DATA"))
                localClass = Class.forName("digital.mivalia.cmahelper.CryptData$CP_DATA");
            else if (name.equals(CmaHelperPlugin.appID + ".data.CryptData$CK_DATA"))
                localClass = Class.forName("digital.mivalia.cmahelper.CryptData$CK_DATA");
            else if (name.equals(CmaHelperPlugin.appID + ".data.CryptData$CP_DATA$Body"))
                localClass = Class.forName("digital.mivalia.cmahelper.CryptData$CP_DATA$Body");
            else if (name.equals(CmaHelperPlugin.appID + ".data.CryptData$CP_DATA$Header"))
                localClass = Class.forName("digital.mivalia.cmahelper.CryptData$CP_DATA$Header");
            else if (name.equals("[B"))
                localClass = Class.forName(name);
            else
                throw new InvalidClassException(name, "not a class of the stored data");
        }
        catch (ClassNotFoundException ex) {
            // When a local class cannot be loaded, the stream's descriptor is returned unchanged.
            return resultClassDescriptor;
        }

        ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
        if (localClassDescriptor != null) {
            final long localSUID = localClassDescriptor.getSerialVersionUID();

            final long streamSUID = resultClassDescriptor.getSerialVersionUID();

            // On a serial version UID mismatch the local descriptor replaces the stream's, so
            // reading goes on with the local class instead of failing resolution with
            // InvalidClassException.
            if (streamSUID != localSUID) {
                resultClassDescriptor = localClassDescriptor;
            }
        }
        return resultClassDescriptor;
    }
}
