/*
 * Wraps a file that ImageEntryDirectory found, giving its name and opening a new stream on it at
 * each call.
 */
package com.hp.systinet.soa.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * A file of an image.
 */
public class ImageEntryFile {

    private final File file;

    ImageEntryFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // A file gone since it was listed surfaces as an unchecked error.
            throw new UncheckedIOException(e);
        }
    }
}
