/*
 * Account record that Gson writes to and reads from JSON by reflection over its public fields and
 * those inherited from ResponseBase; fromJson throws JsonSyntaxException when the text is not
 * valid JSON for this shape.
 */
package com.meldenex.common.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.List;

public class AccountData extends ResponseBase {
    public long serverId;
    public String login;
    public String password;
    public String region;
    public Long premiumAccountUntil;
    public Long registrationTime;
    public List<Object> tickets;
    public List<DistributorData> distArray;
    public List<Long> favoritedArray;
    public String messageLocalizable;

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static AccountData fromJson(final String json) throws JsonSyntaxException {
        return new Gson().fromJson(json, AccountData.class);
    }
}
