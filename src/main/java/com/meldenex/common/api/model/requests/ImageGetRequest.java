package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

/**
 * An image blob. Api hands its URL to the image loader, which decodes the image into an
 * ImageResponse.
 */
public class ImageGetRequest extends RequestBase {
  private final String blobKey;

  public ImageGetRequest(String blobKey, IAppSettings appSettings) {
    super(GET, appSettings);
    this.blobKey = blobKey;
  }

  @Override
  public String getURL() {
    return getAppSettings().getApiUrl() + "/" + BLOBS + "/" + blobKey;
  }

  @Override
  public ResponseBase parseResponse(String json) {
    return null;
  }

  @Override
  public String getHTTPBody() {
    return null;
  }

  @Override
  public HashMap<String, String> getHTTPHeaders() {
    return null;
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    return null;
  }
}
