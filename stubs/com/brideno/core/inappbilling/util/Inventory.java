/*
 * Stand-in for the billing helper's Inventory (see IabHelper): the SKUs the store holds as bought.
 */
package com.brideno.core.inappbilling.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = new HashSet<String>(owned);
    }

    public Purchase getPurchase(String sku) {
        return owned.contains(sku.toLowerCase()) ? new Purchase(sku, "") : null;
    }
}
