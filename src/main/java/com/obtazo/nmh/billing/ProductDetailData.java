/*
 * Serializable holder for one product's display text, prices, Play ProductDetails, offer token,
 * and bought and trial flags.
 */
package com.obtazo.nmh.billing;

import com.android.billingclient.api.ProductDetails;

import java.io.Serializable;

public class ProductDetailData implements Serializable {
    public String productName, productDesc, price, product, currency;
    public long originalPrice;
    public Object skuDetails;
    public ProductDetails productDetails;
    public String offerToken;
    public boolean hasBought;
    public boolean hasTrail;
}
