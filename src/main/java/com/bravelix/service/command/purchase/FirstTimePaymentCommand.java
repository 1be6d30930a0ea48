/*
 * Gathers everything a first card payment needs: the issue variation ids, the cardholder's name,
 * card number, CVV and expiry, the billing address, a remember-payment flag and a promo code.
 * runService forwards all of it in one call to PurchaseRepository.firstTimePayment. Both
 * constructors split one full-name string into first name and surname. They differ only in whether
 * items arrive as IssueVariation objects or as raw ids.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class FirstTimePaymentCommand extends ServiceCommand {

	/**
	 * Filled either by copying ids out of IssueVariation objects or by keeping the caller's array
	 * reference.
	 */
	private int[] issueVariationIds;
	private String firstname;
	private String surname;
	private String cardType;
	private String cardNumber;
	private String cvv;
	private int expiryMonth;
	private int expiryYear;
	private String streetAddress;
	private String city;
	private String state;
	private String country;
	private String zipcode;
	private boolean rememberPayment;
	private String promocode;
	private int userId;
	
	
	
	public FirstTimePaymentCommand(int userId, IssueVariation[] issueVariations, String fullname, 
			String cardType, String cardNumber, String cvv, int expiryMonth, int expiryYear, String streetAddress, String city,
			String state, String country, String zipcode, boolean rememberPayment, String promocode, ServiceResponseListener listener) {
		super(listener);
		issueVariationIds = new int[issueVariations.length];
		for (int i = 0; i < issueVariations.length;i++){
			issueVariationIds[i] = issueVariations[i].id;
		}
		
		// The name is split on single spaces and only the first two pieces are kept, so "first
		// middle last" gives firstname "first" and surname "middle". A name without a space yields
		// one piece, so index 1 on the next line throws ArrayIndexOutOfBoundsException. A leading
		// space makes firstname the empty string.
		this.firstname = fullname.split(" ")[0];
		this.surname = fullname.split(" ")[1];
		this.cardType = cardType;
		this.cardNumber = cardNumber;
		this.cvv = cvv;
		this.expiryMonth = expiryMonth;
		this.expiryYear = expiryYear;
		this.streetAddress = streetAddress;
		this.city = city;
		this.state = state;
		this.country = country;
		this.zipcode = zipcode;
		this.rememberPayment = rememberPayment;
		this.promocode = promocode;
		this.userId = userId;
	}
	
	public FirstTimePaymentCommand(int userId, int[] issueVariationIds, String fullname, 
			String cardType, String cardNumber, String cvv, int expiryMonth, int expiryYear, String streetAddress, String city,
			String state, String country, String zipcode, boolean rememberPayment, String promocode, ServiceResponseListener listener) {
		super(listener);
		// Same split rules as the other constructor; here the id array is kept by reference rather
		// than copied.
		this.issueVariationIds = issueVariationIds;
		this.firstname = fullname.split(" ")[0];
		this.surname = fullname.split(" ")[1];
		this.cardType = cardType;
		this.cardNumber = cardNumber;
		this.cvv = cvv;
		this.expiryMonth = expiryMonth;
		this.expiryYear = expiryYear;
		this.streetAddress = streetAddress;
		this.city = city;
		this.state = state;
		this.country = country;
		this.zipcode = zipcode;
		this.rememberPayment = rememberPayment;
		this.promocode = promocode;
		this.userId = userId;
	}
	@Override
	public void runService() {
		// Arguments are passed in field order. Many neighbouring parameters are Strings, so a
		// reordering on either side would still compile while silently swapping values.
		PurchaseRepository.firstTimePayment(userId, issueVariationIds, firstname, surname, cardType, cardNumber, cvv, expiryMonth, 
				expiryYear, streetAddress, city, state, country, zipcode, rememberPayment, promocode, listener);
	}

}
