package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public final class ObjectInputStreamCompat extends ObjectInputStream {
    public ObjectInputStreamCompat(InputStream in) throws IOException {
        super(in);
    }
}
