/*
 * Wraps a decoded Bitmap, so that an image can be carried where a ResponseBase is expected.
 */
package com.meldenex.common.api.model.responses;

import android.graphics.Bitmap;

/**
 * A loaded image.
 */
public class ImageResponse extends ResponseBase {
  public final Bitmap image;

  public ImageResponse(Bitmap image) {
    this.image = image;
  }
}
