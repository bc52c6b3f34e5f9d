package engine.util.io;

import java.io.DataInputStream;

// Big-endian reader over a jar resource.
public class DataReader extends DataInputStream {

    public DataReader(String path) {
        super(DataReader.class.getResourceAsStream(path));
    }
}
