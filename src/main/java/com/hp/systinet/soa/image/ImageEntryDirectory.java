package com.hp.systinet.soa.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory of an image. In a flat image its entries stand directly in it; in a hashed one they
 * are spread over subfolders named by a hash of the entry's name, and every method here finds
 * them there, so both layouts show the same entries.
 */
public class ImageEntryDirectory {

    private final File dir;

    private final boolean hashed;

    ImageEntryDirectory(File dir, boolean hashed) {
        this.dir = dir;
        this.hashed = hashed;
    }

    public String getName() {
        return dir.getName();
    }

    /**
     * Hands back the directory already there under that name, or makes it.
     */
    public ImageEntryDirectory createEntryDirectory(String name) throws IOException {
        File entry = entry(name);
        if (!entry.isDirectory() && !entry.mkdirs()) {
            throw new IOException("Cannot create directory " + entry);
        }
        return new ImageEntryDirectory(entry, hashed);
    }

    public OutputStream createEntryFile(String name) throws IOException {
        File entry = entry(name);
        entry.getParentFile().mkdirs();
        return new FileOutputStream(entry);
    }

    /**
     * Returns null when there is no such file.
     */
    public ImageEntryFile getEntryFile(String name) {
        File entry = entry(name);
        return entry.isFile() ? new ImageEntryFile(entry) : null;
    }

    public List<ImageEntryDirectory> dirs() {
        List<ImageEntryDirectory> ret = new ArrayList<ImageEntryDirectory>();
        for (File entry : entries()) {
            if (entry.isDirectory()) {
                ret.add(new ImageEntryDirectory(entry, hashed));
            }
        }
        return ret;
    }

    public List<ImageEntryFile> files() {
        List<ImageEntryFile> ret = new ArrayList<ImageEntryFile>();
        for (File entry : entries()) {
            if (entry.isFile()) {
                ret.add(new ImageEntryFile(entry));
            }
        }
        return ret;
    }

    private List<File> entries() {
        List<File> ret = new ArrayList<File>();
        for (File child : dir.listFiles()) {
            if (!hashed) {
                if (!child.getName().equals(ImageEntryFactory.LAYOUT_FILE)) {
                    ret.add(child);
                }
            } else if (child.isDirectory()) {
                ret.addAll(List.of(child.listFiles()));
            }
        }
        return ret;
    }

    private File entry(String name) {
        if (!hashed) {
            return new File(dir, name);
        }
        String bucket = String.format("%02x", name.hashCode() & 0xff);
        return new File(new File(dir, bucket), name);
    }
}
