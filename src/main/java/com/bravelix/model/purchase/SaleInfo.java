/*
 * Serializable sale quote with total cost, promo discount, a status and int id arrays (freeIvs,
 * alreadyPurchased, missingIvs, toBePurchased) plus promoIvs entries; ClassicBillingManager sends
 * it in the redeem response broadcast.
 */
package com.bravelix.model.purchase;

import com.bravelix.model.ResponseStatus;

import java.io.Serializable;

public class SaleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String code;
    public float totalCost;
    public float promoDiscount; // amount discounted for the promocode
    public int[] freeIvs;
    public int[] alreadyPurchased;
    public SaleInfoIV[] promoIvs;
    public int[] missingIvs;
    public int[] toBePurchased;

    public ResponseStatus status;


}
