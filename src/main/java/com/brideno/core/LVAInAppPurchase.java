/*
 * Holds one product's details as mutable fields, each read and written through a plain getter and
 * setter pair with no validation, no side effects and no shared state. Every String field starts
 * as an empty string and purchased starts as false, so a fresh instance returns non-null values
 * from those getters until a setter is passed null. rentalDurationInDays starts at zero.
 */
package com.brideno.core;

public class LVAInAppPurchase {
    String productId = "";
    String title = "";
    String description = "";
    /**
     * Prices are kept as text, so no arithmetic, parsing or currency check happens here, and each
     * getter returns the string exactly as it was set.
     */
    String price = "";
    String monthlyPrice = "";
    String annualPrice = "";
    /**
     * Boxed Boolean, so setPurchased(null) is accepted and getPurchased then returns null, and
     * unboxing that in a condition throws NullPointerException.
     */
    Boolean purchased = false;
    /**
     * Zero until set, and nothing here keeps this day count in step with rentalDurationInWords, so
     * the two can disagree.
     */
    int rentalDurationInDays;
    String rentalDurationInWords = "";
    String purchaseType = "";
    String freeTrialPeriod = "";

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMonthlyPrice() {
        return monthlyPrice;
    }

    public void setMonthlyPrice(String monthlyPrice) {
        this.monthlyPrice = monthlyPrice;
    }

    public String getAnnualPrice() {
        return annualPrice;
    }

    public void setAnnualPrice(String annualPrice) {
        this.annualPrice = annualPrice;
    }

    public Boolean getPurchased() {
        return purchased;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    public int getRentalDurationInDays() {
        return rentalDurationInDays;
    }

    public void setRentalDurationInDays(int rentalDurationInDays) {
        this.rentalDurationInDays = rentalDurationInDays;
    }

    public String getRentalDurationInWords() {
        return rentalDurationInWords;
    }

    public void setRentalDurationInWords(String rentalDurationInWords) {
        this.rentalDurationInWords = rentalDurationInWords;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public void setFreeTrialPeriod(String freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

}
