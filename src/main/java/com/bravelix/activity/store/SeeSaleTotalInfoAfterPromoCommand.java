/*
 * Shows a dialog with the cart's total after a promo code: the savings, the new total, and the
 * cart items the promo repriced. Its checkout button either claims a zero-cost cart for free
 * through ClassicBillingManager or passes the promo code to the payment screen. A broadcast
 * receiver, registered in the constructor and unregistered when the dialog is dismissed, handles
 * the free-acquisition reply. On success it stores the cart's issues locally, clears the basket
 * and opens the library. A null saleInfo does nothing at all.
 */
package com.bravelix.activity.store;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.manager.UserManager;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.purchase.SaleInfo;
import com.bravelix.model.purchase.SaleInfoIV;
import com.bravelix.payment.classic.ClassicBillingManager;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.utils.StoreUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SeeSaleTotalInfoAfterPromoCommand {
	private SaleInfo saleInfo;
	private Context context;
	private Dialog dialog;
	/**
	 * Toasts, checkout and the final steps after a successful claim are all posted through this
	 * handler.
	 */
	final Handler handler = new Handler();

	public SeeSaleTotalInfoAfterPromoCommand(SaleInfo saleInfo, Context context) {
		if (saleInfo != null) {
			this.context = context;
			this.saleInfo = saleInfo;
			
			// The receiver is assigned before display() so the dismiss listener set up there can
			// unregister this field.
			acquire_comics_receiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("com.bravelix.payment.classic.ACQUIRE_FREE_COMICS_RESPONSE")) {
						ResponseStatus response = (ResponseStatus)intent.getSerializableExtra("response_status");
						// A reply that is not a success, or the FAILED action, only shows a toast
						// and leaves the dialog open.
						if (response.isSuccess) onAcquireFreeSuccessful();
						else makeToast("An error has occurred with this promo code");
					} else if (action.equals("com.bravelix.payment.classic.ACQUIRE_FREE_COMICS_FAILED")) {
						makeToast("An error has occurred with this promo code");
					}
				}
			};
			display();
			
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.bravelix.payment.classic.ACQUIRE_FREE_COMICS_RESPONSE");
			intentFilter.addAction("com.bravelix.payment.classic.ACQUIRE_FREE_COMICS_FAILED");
			context.registerReceiver(acquire_comics_receiver, intentFilter);
		}
	}
	
	private void display() {
		dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.setContentView(R.layout.sale_info_popup);
		dialog.setCanceledOnTouchOutside(true);
		
		// For example, 3.5 is shown as "$3.50 " with a literal dollar sign and a trailing space.
		final DecimalFormat currency = new DecimalFormat("$#0.00 ");
		((TextView)dialog.findViewById(R.id.totalSavings)).setText(currency.format(saleInfo.promoDiscount));
		((TextView)dialog.findViewById(R.id.newTotal)).setText(currency.format(saleInfo.totalCost));

		if (saleInfo.promoIvs != null) {
			final ArrayList<IssueVariation> promoIvs = new ArrayList<IssueVariation>();
			// Each promo item is matched to the cart by id, and the first matching cart item takes
			// the promo cost. Promo items that are not in the cart are left out of the list.
			final ArrayList<IssueVariation> cart = StoreUtils.getBasket(context);
			if (saleInfo.promoIvs.length != 0) {
				SaleInfoIV saleInfoIv;
				for(int i=0; i<saleInfo.promoIvs.length; i++) {
					saleInfoIv = saleInfo.promoIvs[i];
					for (int j=0; j<cart.size(); j++){
						if(cart.get(j).id == saleInfoIv.ivId) {
							cart.get(j).cost = saleInfoIv.cost;
							promoIvs.add(cart.get(j));
							break;
						}
					}
				}
				final ListView comicsList = (ListView) dialog.findViewById(R.id.promoIvList);
				final CartAdapter adapter = new CartAdapter(dialog.getContext(), false);
				adapter.clear();
				adapter.addAll(promoIvs);
				comicsList.setAdapter(adapter);
			} else {
				// With no repriced items, the promo heading and divider are hidden but keep their
				// space in the layout.
				dialog.findViewById(R.id.promoTxt).setVisibility(View.INVISIBLE);
				dialog.findViewById(R.id.footerDivider).setVisibility(View.INVISIBLE);
			}
		} else {
			dialog.findViewById(R.id.promoTxt).setVisibility(View.INVISIBLE);
			dialog.findViewById(R.id.footerDivider).setVisibility(View.INVISIBLE);
		}
		Button dialogButton = (Button) dialog.findViewById(R.id.checkOutWithPromoBtn);
		dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	handler.post(new Runnable() {
                	public void run() {
                		startCheckout();
                	}
                });
            }
        });
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				SeeSaleTotalInfoAfterPromoCommand.this.dialog = null;
                try {
                	// Errors from unregistering, such as the receiver already being removed, are
                	// ignored.
                	SeeSaleTotalInfoAfterPromoCommand.this.context.unregisterReceiver(acquire_comics_receiver);
                }catch (Exception e) {}
			}
		});

		dialog.show();
		
	}
	
	private void startCheckout() {
		final ArrayList<IssueVariation> cart = StoreUtils.getBasket(context);
		// A zero total means the promo covers everything. Every cart item's id is sent to claim
		// the items for free, and the dialog stays open until the broadcast replies.
		if(saleInfo.totalCost == 0) {
			int[] ivsToPurchase = new int[cart.size()];
			for(int i=0; i<cart.size(); i++) {
				ivsToPurchase[i] = cart.get(i).id;
			}
			ClassicBillingManager.acquireFreeComicsWithPromoCode(UserManager.getInstance(context).getUserId(), ivsToPurchase, saleInfo.code, context);
		} else {
			// Otherwise the dialog is dismissed, which also unregisters the receiver, and the
			// payment screen opens with the promo code.
			dialog.dismiss();
			final Intent intent = new Intent(context, PaymentStep1Screen.class);
			intent.putExtra("promoCode", saleInfo.code);
			StoreActivityGroup.group.replaceView("store_payment_step_1", false, intent);
		}
	}
	
	private BroadcastReceiver acquire_comics_receiver;
	/**
	 * Posted through the handler, so the receiver's callbacks show toasts from the handler's
	 * thread.
	 */
	private void makeToast(final String msg) {
		handler.post(new Runnable() {
        	public void run() {
        		final Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        		t.show();
        	}
        });
		
	}
	
	private void onAcquireFreeSuccessful() {
		makeToast("Payment successful, your purchase is being added to your collection");
		// Every basket item is inserted into the local comic database, not only the repriced ones.
		for(IssueVariation iv : StoreUtils.getBasket(context)) {
			ComicDBHelper.insert(context, iv, true);	
		}
		// Runs after the inserts, through the handler: clears the basket, navigates away, then
		// closes the dialog.
		handler.post(new Runnable() {
        	public void run() {
        		synced();
        		dialog.dismiss();
        	}
        });
		
	}
	
	private void synced() {
		StoreUtils.clearBasket(context);
		
		// Opens the home activity on its library section with a reset flag, then resets the store
		// activity group.
		final Intent intent = new Intent(context, BravelixHome.class);
    	intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
    	intent.putExtra("extra_section", "library");
		intent.putExtra("extra_reset_section", true);
    	context.startActivity(intent);
    	StoreActivityGroup.group.reset();
	}
}
