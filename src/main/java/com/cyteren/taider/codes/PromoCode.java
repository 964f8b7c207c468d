/*
 * Holds one promo code string, set once at construction and read back.
 */
package com.cyteren.taider.codes;

public class PromoCode
{
    private String code;

    public PromoCode (String code)
    {
        this.code = code;
    }
    public String getCode()
    {
        return code;
    }
}
