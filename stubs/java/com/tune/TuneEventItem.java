package com.tune;

/**
 * Stand-in for Tune attribution's event item: a product and its quantity.
 */
public class TuneEventItem {
    private final String itemName;
    private int quantity;

    public TuneEventItem(String itemName) {
        this.itemName = itemName;
    }

    public TuneEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return itemName + " x" + quantity;
    }
}
