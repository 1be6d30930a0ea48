/*
 * Offers the first payment step: buy the basket at once with the stored card, or go on to enter
 * new card details. onCreate registers a receiver for four billing broadcasts, then asks
 * ClassicBillingManager for the user's stored card; the reply shows or hides the instant purchase
 * button. instantPurchase keeps the basket in ivsPaidFor, shows a progress dialog and requests a
 * repeat payment. A successful reply writes each paid issue to the local database, clears the
 * basket and sends the user to the library; a failed one shows a toast. The continue button passes
 * the remember choice, promo code and card type to step 2.
 */
package com.bravelix.activity.store;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.manager.UserManager;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.purchase.PaymentCardDetails;
import com.bravelix.payment.classic.ClassicBillingManager;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.utils.StoreUtils;

import java.util.ArrayList;

/**
 * Screen for step 1 of the payment process.
 * The user is shown options as to whether they wish to pay via existing stored card or to enter a new one.
 */

public class PaymentStep1Screen extends StoreBaseActivity
{	
	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog maps each one to a message.
	 */
	private static final int PROGRESS_DIALOG_ID = 1;
	private static final int SUCCESS_DIALOG_ID = 2;
	private BroadcastReceiver storeReceiver;
	/**
	 * Set by instantPurchase and read when the repeat payment reply arrives; nulled after a
	 * successful payment.
	 */
	private ArrayList<IssueVariation> ivsPaidFor;
	/**
	 * Never null after onCreate; it falls back to an empty string when no extra was passed.
	 */
	private String promoCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_payment_step1);	
		setupWidgets();
		
		storeReceiver = new BroadcastReceiver() 
		{
			@Override
		    public void onReceive(final Context context, final Intent intent) 
			{
				final String action = intent.getAction();
				
				if (action.equals("com.bravelix.payment.classic.STORED_CARD_RESPONSE"))
				{
					// Kept in a static StoreUtils field; null means the user has no stored card,
					// so the instant purchase button stays hidden.
					StoreUtils.userPaymentCardDetails = (PaymentCardDetails)intent.getSerializableExtra("stored_card");
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							 // The loading spinner is hidden whichever way the card lookup turned
							 // out.
							 findViewById(R.id.instantPurchaseProgress).setVisibility(View.GONE);
							 
							 final Button instantPurchaseBtn = (Button)findViewById(R.id.instantPurchaseBtn);
							 final View instantPurchaseSep = findViewById(R.id.instantPurchaseSep);
							 
							 if (StoreUtils.userPaymentCardDetails != null)
							 {
								 instantPurchaseBtn.setVisibility(View.VISIBLE);
								 instantPurchaseSep.setVisibility(View.VISIBLE);
								 
								 instantPurchaseBtn.setOnClickListener(new View.OnClickListener() 
								 {
									 public void onClick(View v) 
									 {
										 instantPurchase();
									 }
								 });
							 }
							 else
							 {
								 instantPurchaseBtn.setVisibility(View.GONE);
								 instantPurchaseSep.setVisibility(View.GONE);
							 }
						}
					});
				}
				else if (action.equals("com.bravelix.payment.classic.STORED_CARD_FAILED"))
				{
					hideInstantPurchase();
				}
				else if (action.equals("com.bravelix.payment.classic.REPEAT_PAYMENT_RESPONSE"))
				{
					ResponseStatus response = (ResponseStatus)intent.getSerializableExtra("response_status");
					
					try
					{
						// dismissDialog throws if the dialog was never shown; the exception is
						// swallowed so the reply is still handled.
						dismissDialog(PROGRESS_DIALOG_ID);
					}
				 	catch (Exception e){}
					
					if (response.isSuccess)
					{
						//update the db
						for (IssueVariation iv : ivsPaidFor)
						{
							// Each paid issue is inserted with the flag true before the basket is
							// cleared.
							ComicDBHelper.insert(context, iv, true);
						}
						
						ivsPaidFor.clear();
						// Reset here; the next instantPurchase call sets it again from the basket.
						ivsPaidFor = null;
						
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								//clear the basket
								synced();
								Toast.makeText(context, "Payment successful, your purchase has been added to your collection", Toast.LENGTH_LONG).show();
							}
						});
					}
					else
					{
						//payment failed
						paymentFailed();
					}
				}
				else if (action.equals("com.bravelix.payment.classic.REPEAT_PAYMENT_FAILED"))
				{
					try
					{
						dismissDialog(PROGRESS_DIALOG_ID);
					}
				 	catch (Exception e){}
					
					//payment failed
					paymentFailed();
				}
			}
		};
		 
		IntentFilter filter = new IntentFilter();	
		filter.addAction("com.bravelix.payment.classic.STORED_CARD_RESPONSE");
		filter.addAction("com.bravelix.payment.classic.STORED_CARD_FAILED");
		filter.addAction("com.bravelix.payment.classic.REPEAT_PAYMENT_RESPONSE");
		filter.addAction("com.bravelix.payment.classic.REPEAT_PAYMENT_FAILED");
		
		// Registered before the stored card request below so its reply broadcast can be received.
		registerReceiver(storeReceiver, filter);
		
		Context context = this.getApplicationContext();
		// Asynchronous; the answer comes back as a STORED_CARD_RESPONSE or STORED_CARD_FAILED
		// broadcast.
		ClassicBillingManager.getUsersStoredCard(UserManager.getInstance(context).getUserId(), context);
		
		//get any promo code passed in
		promoCode = getIntent().getStringExtra("promoCode");
		
		if (promoCode == null)
		{
			promoCode = "";
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		try
		{
			// unregisterReceiver throws if the receiver is not registered; that exception is
			// ignored so onDestroy always reaches super.
			unregisterReceiver(storeReceiver);
		}
		catch (Exception e){}
		
		super.onDestroy();
	}
	
	private void setupWidgets()
	{		
		TextView headerTitle = (TextView)findViewById(R.id.header_title);
		headerTitle.setText("Payment Method");
		
		Button toStep2Btn = (Button)findViewById(R.id.continueToStep2Btn);
		
		toStep2Btn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				toStep2();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    // Built on the parent activity and not cancelable by the user; an unknown id returns null.
	    ProgressDialog payingDialog = new ProgressDialog(getParent());
	    payingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    payingDialog.setCancelable(false);
	    
	    switch(id) 
	    {
	        case PROGRESS_DIALOG_ID:
	        	payingDialog.setMessage("Payment in progress, please wait...");
	        	break;
	        case SUCCESS_DIALOG_ID:
	        	payingDialog.setMessage("Payment successful, your purchase is being added to your collection");
	        	break;
	        default:
	        	payingDialog = null;
	    }
	    
	    return payingDialog;
	}
	
	private void toStep2()
	{
		Intent i = new Intent(this, PaymentStep2Screen.class);
		
        CheckBox rememberPaymentCB = (CheckBox)findViewById(R.id.rememberPaymentCB);
        RadioGroup cardTypeRadioGroup = (RadioGroup)findViewById(R.id.cardtype_radiogroup);
        
        i.putExtra("rememberPayment", rememberPaymentCB.isChecked());
        i.putExtra("promoCode", promoCode);
        
        // With no card type selected the id is -1, no case matches, and no card_type extra is
        // added.
        switch (cardTypeRadioGroup.getCheckedRadioButtonId())
		{
			case R.id.card_amex: 		i.putExtra("card_type", "amex"); 		break;
			case R.id.card_discover:	i.putExtra("card_type", "discover"); 	break;      
			case R.id.card_mastercard:	i.putExtra("card_type", "mastercard");break;      
			case R.id.card_visa:		i.putExtra("card_type", "visa"); 		break;           
      	}
        
        // CLEAR_TOP is added to the intent before the store group replaces this view with step 2.
        StoreActivityGroup.group.replaceAndEraseView("store_payment_step_2", 
        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	private void instantPurchase()
	{
		ArrayList<IssueVariation> basket = StoreUtils.getBasket(getApplicationContext());
		
		// Ids are copied in basket order, e.g. a basket holding ids 7 and 9 gives [7, 9].
		int[] ivsToPurchase = new int[basket.size()];
		for (int i = 0; i < basket.size(); i++)
		{
			ivsToPurchase[i] = basket.get(i).id;
		}
		
		// The same list object is kept so the success handler inserts exactly the items that were
		// charged.
		ivsPaidFor = basket;
		
		showDialog(PROGRESS_DIALOG_ID);
		
		Context context = getApplicationContext();
		// Asynchronous; the outcome arrives as a REPEAT_PAYMENT_RESPONSE or REPEAT_PAYMENT_FAILED
		// broadcast.
		ClassicBillingManager.repeatPayment(UserManager.getInstance(context).getUserId(), ivsToPurchase, promoCode, context);
	}
	
	private void paymentFailed()
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Shown through the parent activity, like the payment dialogs.
				Toast.makeText(getParent(), "Your payment has failed, please check your card details and try again", Toast.LENGTH_LONG).show();	
			}
		});
	}
	
	private void synced()
	{
		try
		{
			// Dismissed defensively; the exception raised when this dialog was never shown is
			// swallowed.
			dismissDialog(SUCCESS_DIALOG_ID);
		}
	 	catch (Exception e){}
		
		//clear the basket
		StoreUtils.clearBasket(getApplicationContext());
		
		//send user to the library
		Intent intent = new Intent(this, BravelixHome.class);
		// This action and the extras below tell the home screen to open the library section and
		// reset it.
		intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
		intent.putExtra("extra_section", "library");
		intent.putExtra("extra_reset_section", true);
		startActivity(intent);
		// The store group is reset after the library is started, so the store starts fresh next
		// time.
		StoreActivityGroup.group.reset();
	}
	
	private void hideInstantPurchase()
	{
		final Button instantPurchaseBtn = (Button)findViewById(R.id.instantPurchaseBtn);
		final View instantPurchaseSep = findViewById(R.id.instantPurchaseSep);
		instantPurchaseBtn.setVisibility(View.GONE);
		instantPurchaseSep.setVisibility(View.GONE);
	}
}
