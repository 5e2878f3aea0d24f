/*
 * Response type with no fields or behaviour beyond ResponseBase.
 */
package com.meldenex.carwrapper.android.api.model.responses;

import com.meldenex.common.api.model.responses.ResponseBase;

public class ForgottenPasswordResponse extends ResponseBase {

    public ForgottenPasswordResponse() {
        super();
    }

}
