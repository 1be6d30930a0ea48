/*
 * Cart screen that lists the basket, keeps the checkout button's label in step with the basket
 * total, starts checkout, and sends promo codes. A DataSetObserver on the CartAdapter recomputes
 * the total after each removal. When a code is sent, the screen stores it in current_promocode and
 * passes the basket's issue ids to the billing manager. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, handles REDEEM_RESPONSE intents. It either opens the
 * sale-total view through the activity group or shows the error message in a toast.
 */
package com.bravelix.activity.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.purchase.SaleInfo;
import com.bravelix.payment.classic.ClassicBillingManager;
import com.bravelix.utils.StoreUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class CartScreen extends StoreBaseActivity {
	private BroadcastReceiver store_receiver;
	/**
	 * Set by redeem just before the request goes out, so the response handler can stamp the code
	 * onto the returned SaleInfo.
	 */
	private String current_promocode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_cart);
		setupWidgets();
		store_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A failed redeem broadcast is received but produces no visible reaction.
                if (action.equals("com.bravelix.payment.classic.REDEEM_FAILED")) {
                	 
                } else if (action.equals("com.bravelix.payment.classic.REDEEM_RESPONSE")) {
                	SaleInfo sale_info = (SaleInfo)intent.getSerializableExtra("sale_info");
                	if(sale_info != null){
                		sale_info.code = current_promocode;
	                	// A null status message is the success case: the priced sale goes to the
	                	// next step. Any message is shown to the user instead.
	                	if(sale_info.status.message == null){
	                		new SeeSaleTotalInfoAfterPromoCommand(sale_info , StoreActivityGroup.group);
	                	}
	                	else{
	                		displayPromoError(sale_info.status.message);
	                	}
                	}
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravelix.payment.classic.REDEEM_RESPONSE");
        filter.addAction("com.bravelix.payment.classic.REDEEM_FAILED");
        // Registered here and unregistered in onDestroy, so responses are handled only while this
        // activity exists.
        registerReceiver(store_receiver, filter);
	}
	
	private void displayPromoError(String message){
		Toast toast = Toast.makeText(this, message ,Toast.LENGTH_SHORT);
		toast.show();
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from unregistering is swallowed so that super.onDestroy still runs.
		try{
			unregisterReceiver(this.store_receiver);
		}catch(Exception e){
			
		}
		super.onDestroy();
	}
	
	private void setupWidgets(){
		((TextView)this.findViewById(R.id.header_title)).setText("Your Cart");
		
		// Built with removable rows so that each cart row shows its remove button.
		CartAdapter adapter = new CartAdapter(getApplicationContext(),true);
		ListView listView = (ListView)this.findViewById(R.id.store_cart_listview);
		listView.setAdapter(adapter);	
		
		// Each notifyDataSetChanged from the adapter, for example after a row's remove tap,
		// recomputes the checkout label from the stored basket.
		adapter.registerDataSetObserver(new DataSetObserver(){
	    	public void onChanged(){
	    		calculateCartTotal();
	    		super.onChanged();
	    	}
	     });
		// Sets the initial label, since the observer only fires on later changes.
		calculateCartTotal();
		
		((Button)this.findViewById(R.id.store_checkout_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ArrayList<IssueVariation> cart = StoreUtils.getBasket(v.getContext());
	    		// Checkout proceeds only when the stored basket has at least one item; with an
	    		// empty basket the tap does nothing.
	    		if(cart.size() > 0){
	    			checkout();
	    		}
            }
        });
		final View promo_inputs = findViewById(R.id.store_cart_promo_inputs);
		final View promo_msg = findViewById(R.id.store_cart_promo_msg);
		// Tapping the promo message swaps it for the code entry fields.
		promo_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 

            	promo_inputs.setVisibility(View.VISIBLE);
            	promo_msg.setVisibility(View.GONE);
            }
        });
		
		final EditText promocode_edittext = (EditText)findViewById(R.id.store_cart_promocode);
		Button redeemPromoBtn = (Button)findViewById(R.id.store_cart_redeem_btn);
		redeemPromoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	// The keyboard is hidden on every tap, even when the code is then ignored.
            	imm.hideSoftInputFromWindow(promocode_edittext.getWindowToken(),0);
            	// Blank input or an empty basket sends nothing.
            	if(promocode_edittext.getText() != null && ! promocode_edittext.getText().toString().equals("")){
            		ArrayList<IssueVariation> cart = StoreUtils.getBasket(v.getContext());
    	    		if(cart.size() > 0){
    	    			redeem(promocode_edittext.getText().toString());
    	    		}
            	}
            }
        });
	}
	
    /**
     * Sums cost over the stored basket rather than over the adapter; for example, 1.99 + 2.99
     * gives the label "Checkout $4.98", and an empty basket gives "Checkout $0.00".
     */
    private void calculateCartTotal(){
    	float totalCart = 0;
    	Iterator<IssueVariation> iter = StoreUtils.getBasket(this.getApplicationContext()).iterator();
    	while(iter.hasNext()){
    		IssueVariation iv = iter.next();
    		totalCart += iv.cost;
    	}
    	java.text.DecimalFormat Currency = new java.text.DecimalFormat("$#0.00");
    	((Button)this.findViewById(R.id.store_checkout_btn)).setText("Checkout " + Currency.format(totalCart));
    }
    
	private void checkout(){
		Intent intent = new Intent(CartScreen.this, PaymentStep1Screen.class);
		// Navigation goes through the shared activity group, which swaps in the first payment step
		// under the "store_payment_step_1" key.
		StoreActivityGroup.group.replaceView( "store_payment_step_1", false, intent);
	}
	
	private void redeem(String promocode){
		
        current_promocode = promocode;
        
        Context context = getApplicationContext();
        
        ArrayList<IssueVariation> cart = StoreUtils.getBasket(context);
		// Ids are collected in basket order, one per item, so duplicate items give duplicate ids.
		int[] ivIds = new int[cart.size()];
		int i = 0;
		for(IssueVariation iv : cart){
			ivIds[i++] = iv.id;
		}
        
		// This screen sees the outcome only through the REDEEM_RESPONSE and REDEEM_FAILED
		// broadcasts its receiver listens for.
		ClassicBillingManager.redeemPromoCode(UserManager.getInstance(context).getUserId(), ivIds, promocode,context);
	}
	
}
