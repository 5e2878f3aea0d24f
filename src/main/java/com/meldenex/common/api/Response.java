/*
 * A plain holder filled field by field: errorCode decides which of data and errorMessage applies,
 * while call and input describe the request that produced it.
 */
package com.meldenex.common.api;

import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.responses.ResponseBase;

/**
 * The outcome of one API call: errorCode 0 with the parsed data, or an error code with its message.
 */
public class Response {
    public int errorCode;
    public String errorMessage;
    public ResponseBase data;
    /** The HTTP method of the call. */
    public String call;
    /** The request itself, when the caller asked for it. */
    public RequestBase input;
}
