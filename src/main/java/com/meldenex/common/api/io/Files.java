package com.meldenex.common.api.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file copy helpers that report the running byte count to an optional listener.
 */
public class Files {
  private static final int BUF_SIZE = 4096;

  private Files(){}

  /**
   * Simple copy operation from InputStream to OutputStream. CopyProgress listener will be notified
   * about bytes copied.
   */
  public static void copy(InputStream src, OutputStream dst,
                          CopyProgressListener listener) throws IOException {
    // Bytes are read in BUF_SIZE chunks. The listener gets the running total, not each chunk: a
    // 10000-byte source read in full chunks reports 4096, 8192, 10000. Neither stream is closed
    // here; the caller owns both.
    int n;
    long count = 0;
    byte[] buf = new byte[BUF_SIZE];
    while ((n = src.read(buf)) != -1) {
      dst.write(buf, 0, n);
      if (listener != null) {
        count += n;
        listener.onCopyProgress(count);
      }
    }
  }

  /**
   * Copy file to another file
   */
  public static void copy(File srcFile, File dstFile,
                          CopyProgressListener listener) throws IOException {
    InputStream src = null;
    OutputStream dst = null;
    try {
      // The source is opened before the destination, so a missing source fails before the
      // destination file is created or truncated.
      src = new FileInputStream(srcFile);
      dst = new FileOutputStream(dstFile);
      copy(src, dst, listener);
    } finally {
      if (src != null) {
        src.close();
      }
      if (dst != null) {
        dst.close();
      }
    }
  }

  /**
   * Copy bytes from given file to OutputStream
   */
  public static void copy(File srcFile, OutputStream dst,
                          CopyProgressListener listener) throws IOException {
    InputStream src = null;
    try {
      // Only the stream opened here is closed; dst stays open for the caller.
      src = new FileInputStream(srcFile);
      copy(src, dst, listener);
    } finally {
      if (src != null) {
        src.close();
      }
    }
  }

  /**
   * Copy bytes from InputStream to the file
   */
  public static void copy(InputStream src, File dstFile,
                            CopyProgressListener listener) throws IOException {
    OutputStream dst = null;
    try {
      // FileOutputStream creation truncates or creates dstFile; src stays open for the caller.
      dst = new FileOutputStream(dstFile);
      copy(src, dst, listener);
    } finally {
      if (dst != null) {
        dst.close();
      }
    }
  }
}
