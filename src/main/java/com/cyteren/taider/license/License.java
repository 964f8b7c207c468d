/*
 * Gson model of a license reply: sid, productid and expiry are mapped by SerializedName, while
 * msnr and msvnr use their field names as JSON keys. With no setters, values come only from
 * deserialization, and an absent key leaves its field null.
 */
package com.cyteren.taider.license;

import com.google.gson.annotations.SerializedName;

public class License
{
    @SerializedName("sid")
    private String deviceId;

    @SerializedName("productid")
    private Integer productId;

    @SerializedName("expiry")
    private String expiryDate;

    private Integer msnr;

    private Integer msvnr;


    public String getDeviceId ()
    {
        return deviceId;
    }

    public Integer getProductId ()
    {
        return productId;
    }

    public String getExpiryDate ()
    {
        return expiryDate;
    }

    public Integer getMsnr ()
    {
        return msnr;
    }

    public Integer getMsvnr ()
    {
        return msvnr;
    }
}
