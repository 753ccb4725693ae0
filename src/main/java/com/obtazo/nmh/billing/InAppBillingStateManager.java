/*
 * Process-wide singleton that remembers the last Play purchase in preferences and decides which
 * features are unlocked. The constructor loads the cached purchase once, and getPurchaseType maps
 * its product IDs to a PurchaseType. isAllFeaturesAllowed combines that type with a valid serial
 * number from SerialNumberManager or a platinum account from AccountApplication.
 * saveAndUpdateCachedPurchase writes the purchase as Gson JSON and replaces the in-memory copy
 * only if that write succeeded.
 */
package com.obtazo.nmh.billing;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.obtazo.commonandroid.PreferenceUtility;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.ProductSubscriptionIDs;
import com.obtazo.oauth.AccountApplication;

public class InAppBillingStateManager extends ProductSubscriptionIDs {

    protected static final String SHAREDPREFERENCES_KEY_CACHEDPURCHASE = "SHAREDPREFERENCES_KEY_CACHEDPURCHASE";
    protected static final String KEY_PURCHASESTATE = "KEY_PURCHASESTATE";

    /**
     * One unit equals 1000000 micros, so 4990000 micros is 4.99.
     */
    public static final int UNIT_MICROS = 1000000;

    /**
     * Built eagerly when the class loads, so MainApplication.getInstance() must already return the
     * application at first use.
     */
    private static InAppBillingStateManager singleton = new InAppBillingStateManager();
    private Purchase mCachedPurchase;

    public enum PurchaseType {
        Free, Monthly, Yearly, Weekly, Lifetime
    }

    public Purchase getCachedPurchase() {
        return mCachedPurchase;
    }

    /**
     * With no cached purchase the result is Free. Products are checked in list order and the first
     * recognised ID decides, ignoring case. For example, products [other_id,
     * platinum_yearly_autorenew] give Yearly. Three IDs map to Lifetime, and a list with no
     * recognised ID falls back to Free.
     */
    public PurchaseType getPurchaseType() {
        if (mCachedPurchase == null) {
            return PurchaseType.Free;
        }
        for (String productId : mCachedPurchase.getProducts()) {
            if (productId.equalsIgnoreCase("platinum_monthly_autorenew")) {
                return PurchaseType.Monthly;
            } else if (productId.equalsIgnoreCase("platinum_yearly_autorenew")) {
                return PurchaseType.Yearly;
            } else if (productId.equalsIgnoreCase("platinum_weekly_autorenew")) {
                return PurchaseType.Weekly;
            } else if (productId.equalsIgnoreCase("platinum_lifetime")) {
                return PurchaseType.Lifetime;
            }  else if (productId.equalsIgnoreCase("vip_festival_nsppro")) {
                return PurchaseType.Lifetime;
            } else if (productId.equalsIgnoreCase("platinum_monthly_autorenew_spe")) {
                return PurchaseType.Lifetime;
            }
        }

        return PurchaseType.Free;
    }

    public static InAppBillingStateManager getInstance() {
        return singleton;
    }

    private InAppBillingStateManager() {
        MainApplication.getInstance().getSharedPreferences(KEY_PURCHASESTATE, Context.MODE_PRIVATE);
        loadCachedPurchase();
    }

    public void setAlreadyBoughtFromSerialNumber() {
    }

    /**
     * Gives the same answer as boughtFromSerialNumber: true only while SerialNumberManager reports
     * a serial within its expiry.
     */
    public boolean alreadyBoughtFromSerialNumber() {
        SerialNumberManager sm = SerialNumberManager.getInstance();
        if (sm.hasValidSerialNumber()) {
            return true;
        }
        return false;
    }

    public boolean boughtFromGoogleStore() {
        return getPurchaseType() != PurchaseType.Free;
    }

    public boolean boughtFromSerialNumber() {
        return (SerialNumberManager.getInstance()).hasValidSerialNumber();
    }

    /**
     * A null purchase stores an empty string, which loadCachedPurchase treats as no purchase. Any
     * exception from Gson or the preference write is swallowed and returned as false.
     * mCachedPurchase is not changed here.
     */
    public boolean saveCachedPurchase(Purchase pc) {
        boolean ret = false;
        try {
            Gson gson = new Gson();

            if (pc == null) {
                ret = PreferenceUtility.commitString(SHAREDPREFERENCES_KEY_CACHEDPURCHASE, "");
            } else {
                String jsonInString = gson.toJson(pc);
                ret = PreferenceUtility.commitString(SHAREDPREFERENCES_KEY_CACHEDPURCHASE, jsonInString);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * If nothing or an empty string is stored, or parsing throws, mCachedPurchase keeps its
     * earlier value; the method returns the field in every case.
     */
    public Purchase loadCachedPurchase() {
        try {
            String cachedPurchase = PreferenceUtility.getString(
                    SHAREDPREFERENCES_KEY_CACHEDPURCHASE, null);
            if (cachedPurchase != null && !TextUtils.isEmpty(cachedPurchase)) {
                Gson gson = new Gson();
                mCachedPurchase = gson.fromJson(cachedPurchase, Purchase.class);

                // It is possible that jsonObject can be parsed TO a Purchase but
                // some field is missing which will raise a exception when accessing it,
                // So mark cachedPurchase to null to act as a new user if it happened.
                if (mCachedPurchase != null) {
                    try {
                        mCachedPurchase.getSkus();
                    } catch (Exception e) {
                        mCachedPurchase = null;
                    }
                }
            }
        } catch (Exception e) {
        }
        return mCachedPurchase;
    }

    /**
     * If the write fails, memory and storage keep the same older purchase, so the two stay in
     * step.
     */
    public boolean saveAndUpdateCachedPurchase(Purchase pc) {
        boolean saveCachedPurchase = saveCachedPurchase(pc);
        if (saveCachedPurchase) {
            mCachedPurchase = pc;
        }
        return saveCachedPurchase;
    }

    /**
     * A store purchase is checked first, so the serial-number and account checks run only for Free
     * users.
     */
    public boolean isAllFeaturesAllowed() {
        if (getPurchaseType() != PurchaseType.Free) {
            return true;
        }

        return alreadyBoughtFromSerialNumber() ||  AccountApplication.getInstance().isPlatinumAccount();
    }
}
