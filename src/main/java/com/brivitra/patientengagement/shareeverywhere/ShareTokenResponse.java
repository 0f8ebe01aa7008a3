package com.brivitra.patientengagement.shareeverywhere;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The response of ShareEverywhere/GetShareToken: the token to give to the person the record is
 * shared with, and when it stops working.
 */
public class ShareTokenResponse {

    @SerializedName("Token")
    private String _shareEverywhereToken;

    @SerializedName("Expiration")
    private Date _expiration;

    public String getShareEverywhereToken() {
        return _shareEverywhereToken;
    }

    public Date getExpiration() {
        return _expiration;
    }
}
