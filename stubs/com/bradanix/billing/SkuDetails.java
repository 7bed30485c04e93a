/*
 * Stand-in for the billing service's product (the service is not part of this project).
 */
package com.bradanix.billing;

public class SkuDetails {
    private String sku;
    private String displayPrice;
    private float amount;

    public SkuDetails(String sku, String displayPrice, float amount) {
        this.sku = sku;
        this.displayPrice = displayPrice;
        this.amount = amount;
    }

    public String getSku() {
        return sku;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public float getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return sku + " " + displayPrice;
    }
}
