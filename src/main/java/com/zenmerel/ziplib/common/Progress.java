package com.zenmerel.ziplib.common;

/**
 * Callbacks through which the unzip flow reads the stored version and reports progress.
 */
public interface Progress {
    int versionCode();
    void doing(Info info);
    void finish(int versionCode);
    void error(Exception e);
}
