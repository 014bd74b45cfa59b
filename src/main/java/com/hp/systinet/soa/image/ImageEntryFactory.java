package com.hp.systinet.soa.image;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Creates and opens image directories. The layout an image was written with, "flat" or "hashed",
 * is kept in a file at its root, so that getImage() reads the image the same way.
 */
public class ImageEntryFactory {

    public static final String HASHED = "hashed";

    static final String LAYOUT_FILE = "layout";

    public ImageEntryDirectory createImage(String path, String method) throws IOException {
        File root = new File(path);
        if (!root.mkdirs()) {
            throw new IOException("Cannot create image directory " + path);
        }
        Files.writeString(new File(root, LAYOUT_FILE).toPath(), method);
        return new ImageEntryDirectory(root, HASHED.equals(method));
    }

    public ImageEntryDirectory getImage(String path) throws IOException {
        File root = new File(path);
        String method = Files.readString(new File(root, LAYOUT_FILE).toPath()).trim();
        return new ImageEntryDirectory(root, HASHED.equals(method));
    }
}
