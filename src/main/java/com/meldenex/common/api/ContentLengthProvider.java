/*
 * Declares a single getter for a request's expected download length.
 */
package com.meldenex.common.api;

/**
 * A request that knows the length of the content it will download, for the progress of a server
 * that sends none.
 */
public interface ContentLengthProvider {
    long getContentLength();
}
