/*
 * A Purchase built from the given JSON and signature; the base constructor throws JSONException on
 * bad JSON. getSkus returns a one-element list holding the signature string, and isAutoRenewing
 * always returns false.
 */
package com.obtazo.nmh.billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.json.JSONException;

public class SerialNumberPurchase extends Purchase {

    private ArrayList<String> skus = new ArrayList<>();

    public SerialNumberPurchase(String purData, String dataSignature) throws JSONException {
        super(purData, dataSignature);
        skus.add(dataSignature);
    }

    @Override
    public ArrayList<String> getSkus() {
        return skus;
    }

    @Override
    public boolean isAutoRenewing() {
        return false;
    }
}
