package com.cyteren.taider.codes;

import android.content.Intent;

public class PromoCodeManager
{
    private PromoCode promoCode;

    private static PromoCodeManager instance;

    private PromoCodeManager() {}

    private static PromoCodeManager getInstance()
    {
        if(instance == null)
        {
            instance = new PromoCodeManager();
        }
        return instance;
    }

    /**
     * Only ACTION_VIEW intents are read; an intent without an action is not. Everything after the
     * first "/code/" is kept, so data ending in "/code/AB12?x=1" stores "AB12?x=1". Without a
     * match, the earlier code stays.
     */
    public static void handleDeeplink(Intent passedIntent)
    {
        if (Intent.ACTION_VIEW.equals(passedIntent.getAction()))
        {
            //take a look at the path after domain.
            // if we find a "/code/" we store the code that follows it
            String deeplinkUrl = passedIntent.getData().toString();
            if (deeplinkUrl.contains("/code/"))
            {
                String code = deeplinkUrl.substring(deeplinkUrl.indexOf("/code/") + 6);
                PromoCode promoCode = new PromoCode(code);
                getInstance().promoCode = promoCode;
            }
        }
    }

    /**
     * Null until a deeplink has stored a code.
     */
    public static PromoCode getPromoCode()
    {
        return getInstance().promoCode;
    }
}
