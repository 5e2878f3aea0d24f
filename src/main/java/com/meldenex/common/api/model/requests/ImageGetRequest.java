/*
 * A blob request that passes a null output file, so its getOutputToFile always returns null.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;

/**
 * An image blob, which Api hands to the image loader rather than to Http.
 */
public class ImageGetRequest extends BlobsGetRequest {

  public ImageGetRequest(String blobKey, IAppSettings appSettings) {
    super(blobKey, null, appSettings);
  }
}
