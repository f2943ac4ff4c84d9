package com.tune;

import java.util.List;

/**
 * Stand-in for Tune attribution's event: a name with its items, revenue and currency.
 */
public class TuneEvent {
    private final String name;
    private List<TuneEventItem> items;
    private double revenue;
    private String currencyCode;

    public TuneEvent(String name) {
        this.name = name;
    }

    public TuneEvent withEventItems(List<TuneEventItem> items) {
        this.items = items;
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    @Override
    public String toString() {
        return name + " " + items + " " + revenue + " " + currencyCode;
    }
}
