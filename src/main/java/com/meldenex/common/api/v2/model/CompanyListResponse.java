/*
 * Fixes the paged list element type to Company for Gson parsing.
 */
package com.meldenex.common.api.v2.model;

import com.meldenex.common.model.v2.Company;

public class CompanyListResponse extends BaseListResponse<Company>{
}
