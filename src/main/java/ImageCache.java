import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads PNG resources once and keeps them by name. "icon" and "icon.png" name the same image.
 */
public final class ImageCache {

    private Hashtable images = new Hashtable();

    /**
     * Returns null when the resource does not exist.
     */
    public Image load(String name) {
        if (!name.endsWith(".png")) {
            name = name + ".png";
        }
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name);
            } catch (IOException e) {
                return null;
            }
            images.put(name, image);
        }
        return image;
    }
}
