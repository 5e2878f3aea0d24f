/*
 * Holds the error code and message shared by parsed replies; with no setters, Gson fills the
 * fields reflectively.
 */
package com.meldenex.common.api.model.responses;

public class ResponseBase {

  private Integer errorCode;

  private String error;

  public Integer getErrorCode() {
    return errorCode;
  }

  public String getError() {
    return error;
  }

  @Override
  public String toString() {
    return "ResponseBase{" +
        "errorCode=" + errorCode +
        ", error='" + error + '\'' +
        '}';
  }
}
