/*
 * Wraps one file name so that a list of them sorts by name.
 */
package com.zenmerel.ziplib.utils;

/**
 * An asset file's name, ordered by that name.
 */
public class FileNameSort implements Comparable<FileNameSort> {
    private String fileName;

    public FileNameSort(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int compareTo(FileNameSort other) {
        // Case-sensitive order by UTF-16 code units, so "B" sorts before "a"; a null name on
        // either side throws NullPointerException.
        return fileName.compareTo(other.fileName);
    }
}
