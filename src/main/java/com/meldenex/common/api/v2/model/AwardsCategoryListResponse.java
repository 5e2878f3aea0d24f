/*
 * Fixes the list element type to AwardsCategory for Gson parsing.
 */
package com.meldenex.common.api.v2.model;

import com.meldenex.common.model.v2.AwardsCategory;

public class AwardsCategoryListResponse extends BaseListResponse<AwardsCategory> {}
