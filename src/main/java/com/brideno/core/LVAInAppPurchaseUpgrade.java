/*
 * Holds upgrade data as mutable fields read and written through plain getter and setter pairs that
 * do no checking. String fields start empty and price starts at zero, so a fresh instance never
 * returns null until a setter is passed null.
 */
package com.brideno.core;

public class LVAInAppPurchaseUpgrade {
    String upgradeProductID = "";
    String upgradeToProductID = "";
    /**
     * Held as one String rather than a collection, so this class never splits it, and any grouping
     * of several IDs is left to callers.
     */
    String alreadyPurchasedProductIDs = "";
    String title = "";
    /**
     * An int, unlike the String prices in LVAInAppPurchase, so it holds whole numbers only and
     * reads as zero until set.
     */
    int price;

    public String getUpgradeProductID() {
        return upgradeProductID;
    }

    public void setUpgradeProductID(String upgradeProductID) {
        this.upgradeProductID = upgradeProductID;
    }

    public String getUpgradeToProductID() {
        return upgradeToProductID;
    }

    public void setUpgradeToProductID(String upgradeToProductID) {
        this.upgradeToProductID = upgradeToProductID;
    }

    public String getAlreadyPurchasedProductIDs() {
        return alreadyPurchasedProductIDs;
    }

    public void setAlreadyPurchasedProductIDs(String previousProductID) {
        this.alreadyPurchasedProductIDs = previousProductID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }


}
