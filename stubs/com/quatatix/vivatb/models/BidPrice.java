// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves:
// a bid price.
package com.quatatix.vivatb.models;

public class BidPrice {

    private final String price;

    public BidPrice(String price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "BidPrice{" + price + "}";
    }
}
