package engine.util.io;

import java.io.IOException;
import javax.microedition.lcdui.Image;

// Loads images stored as PNG bytes in .dat resources.
public class ResourceLoader {

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }
}
