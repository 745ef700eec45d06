// Stand-in for Minecraft's NativeImage (intermediary class_1011): an image decoded with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 {
    public final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    /** read: decodes a PNG. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("not an image");
        return new class_1011(image);
    }
}
