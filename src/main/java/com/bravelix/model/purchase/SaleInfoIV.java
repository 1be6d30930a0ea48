/*
 * Per-item promo entry in SaleInfo.promoIvs: an ivId with its float cost and saving.
 */
package com.bravelix.model.purchase;

import java.io.Serializable;

public class SaleInfoIV implements Serializable {
    private static final long serialVersionUID = 1L;

    public float cost;
    public float saving;
    public int ivId;

}
