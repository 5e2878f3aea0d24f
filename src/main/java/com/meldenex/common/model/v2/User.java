package com.meldenex.common.model.v2;

import com.meldenex.common.api.model.responses.ResponseBase;

/**
 * The API's answer to user/check, read by Gson. Nothing reads more of it than its error fields.
 */
public class User extends ResponseBase {
}
