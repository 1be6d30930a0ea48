/*
 * Serializable holder for card holder, card and billing address strings; ClassicBillingManager
 * puts one into the stored-card response broadcast as an extra.
 */
package com.bravelix.model.purchase;

import java.io.Serializable;

public class PaymentCardDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    public String firstname;
    public String surname;
    public String cardType;
    public String cardNumber;
    public  String cvv;
    public String streetAddress;
    public String city;
    public String state;
    public String zipcode;
    public String country;
}
