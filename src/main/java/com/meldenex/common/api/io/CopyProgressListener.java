/*
 * A callback interface for copy progress; the count it receives is cumulative, not the size of one
 * chunk.
 */
package com.meldenex.common.api.io;

/**
 * Told the running count of bytes copied so far.
 */
public interface CopyProgressListener {
    void onCopyProgress(long bytesCopied);
}
