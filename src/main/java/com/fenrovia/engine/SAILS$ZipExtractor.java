package com.fenrovia.engine;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks map zips. Every entry path must stay inside outputDir, and a nested map.zip or btle.zip
 * is unpacked beside itself.
 */
class SAILS$ZipExtractor {
    private File outputDir;
    private ZipInputStream zipIn;
    private String entryName;
    private boolean overwrite;

    /**
     * Deletes depth first so each directory is empty before its own delete; the results of delete
     * are ignored.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            int count = children.length;

            for (int i = 0; i < count; ++i) {
                File child = children[i];
                this.deleteRecursive(child);
            }
        }

        file.delete();
    }

    /**
     * Wipes targetDir completely before extracting. Returns the last entry name, or null for an
     * empty zip on a new extractor.
     */
    public String unzipWithRoot(ZipInputStream zipStream, File targetDir, boolean overwriteFlag) {
        this.outputDir = targetDir;
        this.zipIn = zipStream;
        this.deleteRecursive(this.outputDir);
        this.ensureDirectory("");
        this.extractEntries(overwriteFlag);
        return this.entryName;
    }

    /**
     * Keeps targetDir and extracts into it. Returns the first directory entry's name.
     */
    public String unzipToDir(ZipInputStream zipStream, File targetDir, boolean overwriteFlag) {
        this.outputDir = targetDir;
        this.zipIn = zipStream;
        this.ensureDirectory("");
        this.extractFlat(overwriteFlag);
        return this.entryName;
    }

    // overwrite nested zip if extract a zip inside a zip.
    public void extractEntries(boolean overwriteFlag) {
        try {
            ZipEntry entry;
            while ((entry = this.zipIn.getNextEntry()) != null) {
                this.entryName = entry.getName();
                // The name is checked before any path is built, so an entry that escapes the
                // target throws before anything is written.
                this.checkEntryPath(this.entryName);
                String[] parts = this.entryName.split("/");
                String parentPath = "";
                int partCount = parts.length;

                // Rebuilds the parent path, for example "a/b/c.txt" gives "/a/b", and creates it
                // because a zip need not list directory entries.
                for (int i = 0; i < partCount - 1; ++i) {
                    parentPath = parentPath + "/" + parts[i];
                }

                if (partCount > 1) {
                    this.checkEntryPath(parentPath);
                    this.ensureDirectory(parentPath);
                }

                Log.v("Decompress", "Unzipping " + this.entryName);
                if (entry.isDirectory()) {
                    // With overwrite set, an existing directory of the same name is removed before
                    // it is recreated.
                    if (overwriteFlag) {
                        this.deleteRecursive(new File(this.outputDir, this.entryName));
                    }

                    this.ensureDirectory(this.entryName);
                } else {
                    // Wraps zipIn only to read this entry, and is never closed, because closing it
                    // would close zipIn too.
                    BufferedInputStream input = new BufferedInputStream(this.zipIn);
                    File outFile = new File(this.outputDir, this.entryName);
                    // Without overwrite, an existing file is kept and closeEntry skips the entry's
                    // bytes.
                    if (overwriteFlag || !outFile.exists()) {
                        FileOutputStream fileOut = new FileOutputStream(outFile);
                        BufferedOutputStream output = new BufferedOutputStream(fileOut);
                        byte[] buffer = new byte[1024];

                        int read;
                        while ((read = input.read(buffer, 0, 1024)) >= 0) {
                            output.write(buffer, 0, read);
                        }

                        output.close();
                        fileOut.close();
                    }

                    this.zipIn.closeEntry();
                    // A nested map.zip or btle.zip is unpacked into its own folder; empty files
                    // are skipped and nested errors are only printed.
                    if (this.entryName.substring(this.entryName.lastIndexOf("/") + 1).equals("map.zip") || this.entryName.substring(this.entryName.lastIndexOf("/") + 1).equals("btle.zip")) {
                        if(outFile.length() != 0L) {
                            try {
                                ZipInputStream nestedZip = new ZipInputStream(new FileInputStream(outFile));
                                (new SAILS$ZipExtractor()).unzipToDir(nestedZip, outFile.getParentFile(), overwriteFlag);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            this.zipIn.close();
        } catch (Throwable t) {
            // Checked exceptions such as IOException pass through unchanged even though no throws
            // clause declares them.
            throw sneakyThrow(t);
        }
    }

    public void extractFlat(boolean overwriteFlag) {
        // Only the first directory entry becomes entryName and, with overwrite set, is deleted
        // before extraction.
        boolean rootFound = false;

        try {
            ZipEntry entry;
            while ((entry = this.zipIn.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + entry.getName());
                this.checkEntryPath(entry.getName());
                if (entry.isDirectory()) {
                    if (!rootFound) {
                        this.entryName = entry.getName();
                        rootFound = true;
                        if (overwriteFlag) {
                            this.deleteRecursive(new File(this.outputDir, this.entryName));
                        }
                    }

                    this.ensureDirectory(entry.getName());
                } else {
                    BufferedInputStream input = new BufferedInputStream(this.zipIn);
                    File outFile = new File(this.outputDir, entry.getName());
                    if (overwriteFlag || !outFile.exists()) {
                        FileOutputStream fileOut = new FileOutputStream(outFile);
                        BufferedOutputStream output = new BufferedOutputStream(fileOut);
                        byte[] buffer = new byte[1024];

                        int read;
                        while ((read = input.read(buffer, 0, 1024)) >= 0) {
                            output.write(buffer, 0, read);
                        }

                        output.close();
                        fileOut.close();
                    }

                    this.zipIn.closeEntry();
                }
            }

            this.zipIn.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Canonical paths resolve ".." and links. The added separator rejects siblings, such as base
     * "/x/map" against "/x/mapper/f".
     */
    private void checkEntryPath(String name) throws IOException {
        String basePath = this.outputDir.getCanonicalPath();
        String targetPath = new File(this.outputDir, name).getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
    }

    private void ensureDirectory(String path) {
        File folder;
        // The result of mkdirs is ignored; a failure shows up later when a file under it is
        // opened.
        if (!(folder = new File(this.outputDir, path)).isDirectory()) {
            folder.mkdirs();
        }

    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
