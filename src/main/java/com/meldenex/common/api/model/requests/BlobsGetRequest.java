/*
 * Builds the blob URL from the key and names the file that the body goes to; ImageGetRequest
 * passes a null file.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.io.File;

/**
 * Fetches one blob (an image, a PDF, a texture or a car model) by its key, into the output file
 * when one is given.
 */
public class BlobsGetRequest extends GetRequest {
  private final String blobKey;
  private final File outputFile;

  public BlobsGetRequest(String blobKey, File outputFile, IAppSettings appSettings) {
    super(appSettings);
    this.blobKey = blobKey;
    this.outputFile = outputFile;
  }

  @Override
  public String getURL() {
    // With key k the URL is the API URL, then the BLOBS path segment inherited from RequestBase,
    // then k.
    return getAppSettings().getApiUrl() + "/" + BLOBS + "/" + blobKey;
  }

  @Override
  public File getOutputToFile() {
    // Returns whatever file the constructor got, null included.
    return outputFile;
  }

  @Override
  public ResponseBase parseResponse(String json) {
    // The body is the file itself, so there is nothing to parse.
    return null;
  }
}
