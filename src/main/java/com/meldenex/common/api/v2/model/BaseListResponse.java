/*
 * Paged reply shape: ResponseBase error fields plus page, total and data list, each null when the
 * JSON lacks it.
 */
package com.meldenex.common.api.v2.model;

import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.List;

public class BaseListResponse<T> extends ResponseBase {

  private Integer page;
  private Integer total;
  private List<T> data;

  public List<T> getData() {
    return data;
  }

  public Integer getPage() {
    return page;
  }

  public Integer getTotal() {
    return total;
  }
}
