/*
 * Collects card details and a billing address, then sends a first-time payment for every item in
 * the store basket through ClassicBillingManager and reacts to the broadcasts that manager sends
 * back. onCreate registers one receiver for four actions and builds the month, year, state and
 * country spinners in code. The country and state lists are filled at once if
 * ClassicBillingManager already returns them, or later when their response broadcast arrives.
 * finalizePayment checks the required fields, copies the basket into ivsToPurchase, shows the
 * progress dialog and starts the request. The receiver closes that dialog and, on success, stores
 * each item locally before synced clears the basket and returns to the library.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.manager.UserManager;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.purchase.Country;
import com.bravelix.model.purchase.USState;
import com.bravelix.payment.classic.ClassicBillingManager;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.utils.StoreUtils;

import java.util.ArrayList;

public class PaymentStep2Screen extends StoreBaseActivity {
    /**
     * Dialog ids passed to showDialog and dismissDialog and resolved in onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int SUCCESS_DIALOG_ID = 2;

    /**
     * Registered in onCreate and unregistered in onDestroy; payment results reach this screen only
     * through it, so it must stay registered while a request started by finalizePayment is
     * running.
     */
    private BroadcastReceiver store_receiver;
    private String cardType,promoCode;
    private Spinner countries,states,expiryMonth,expiryYear;
    private boolean rememberPayment;
    /**
     * Copy of the basket taken when the payment is submitted; the success branch of the receiver
     * inserts each entry through ComicDBHelper and then sets the field back to null.
     */
    private IssueVariation[] ivsToPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_payment_step2);
        ((TextView)findViewById(R.id.header_title)).setText("Card Information");

        store_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();

                // Country and state responses carry no data here; they only rebuild the spinner
                // adapters by reading the lists again from ClassicBillingManager.
                if (action.equals("com.bravelix.payment.classic.COUNTRIES_RESPONSE")) {
                    setCountryEntries();
                } else if (action.equals("com.bravelix.payment.classic.USSTATES_RESPONSE")) {
                    setStateEntries();
                } else if (action.equals("com.bravelix.payment.classic.FIRST_TIME_PAYMENT_RESPONSE")) {
                    ResponseStatus response = (ResponseStatus) intent.getSerializableExtra("response_status");

                    // dismissDialog throws IllegalArgumentException for an id that was never shown
                    // with showDialog, so the call is wrapped to let the rest of the handling run
                    // regardless.
                    try{dismissDialog(PROGRESS_DIALOG);}catch(Exception e){}

                    if (response.isSuccess) {
                        // Items are written to the local collection before synced clears the
                        // basket, so the purchase is recorded before the screen navigates away.
                        for(IssueVariation iv : ivsToPurchase) {
                            ComicDBHelper.insert(getApplicationContext(), iv, true);
                        }
                        ivsToPurchase = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synced();
                                Toast.makeText(context, "Payment successful, your purchase has been added to your collection", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        paymentFailed();
                    }
                } else if (action.equals("com.bravelix.payment.classic.FIRST_TIME_PAYMENT_FAILED")) {
                    try{dismissDialog(PROGRESS_DIALOG);}catch(Exception e){}
                    paymentFailed();
                }
            }
        };

        // Every action added here is handled by the same receiver; an action left out of the
        // filter never reaches onReceive.
        IntentFilter storeFilter = new IntentFilter();
        storeFilter.addAction("com.bravelix.payment.classic.COUNTRIES_RESPONSE");
        storeFilter.addAction("com.bravelix.payment.classic.USSTATES_RESPONSE");
        storeFilter.addAction("com.bravelix.payment.classic.FIRST_TIME_PAYMENT_RESPONSE");
        storeFilter.addAction("com.bravelix.payment.classic.FIRST_TIME_PAYMENT_FAILED");

        registerReceiver(store_receiver, storeFilter);

        Intent intent = getIntent();
        // The caller must supply card_type, because toString is called on the extra directly; the
        // value is later forwarded unchanged to firstTimePayment.
        cardType = intent.getCharSequenceExtra("card_type").toString();
        rememberPayment = intent.getBooleanExtra("rememberPayment", false);

        promoCode = intent.getStringExtra("promoCode");

        // From here on promoCode is never null, so firstTimePayment always receives a string.
        if(promoCode == null) {promoCode = "";}

        final Button finalizePaymentBtn = (Button)findViewById(R.id.finalizePaymentBtn);
        finalizePaymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizePayment();
                // The soft keyboard is hidden after the payment is started, so validation toasts
                // and the progress dialog are not covered by it.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(finalizePaymentBtn.getWindowToken(),0);
            }
        });

        //Populates the expiration month and year selectors
        expiryMonth = new Spinner(getParent());
        // All four spinners are built with the parent activity's context, the same context used
        // for the progress dialog and the toasts.
        expiryYear = new Spinner(getParent());

        LinearLayout expiryspinnersContainer = (LinearLayout)findViewById(R.id.expiryspinnersContainer);
        // Adding month before year fixes their left-to-right order in the container.
        expiryspinnersContainer.addView(expiryMonth);
        expiryspinnersContainer.addView(expiryYear);

        states = new Spinner(getParent());
        FrameLayout usstateSpinnerContainer = (FrameLayout)findViewById(R.id.usstateSpinnerContainer);
        usstateSpinnerContainer.addView(states);

        countries = new Spinner(getParent());
        FrameLayout contrySpinnerContainer = (FrameLayout)findViewById(R.id.countrySpinnerContainer);
        contrySpinnerContainer.addView(countries);


        // Month and year entries come from resource arrays, so they can be set at once, unlike
        // countries and states.
        setMonths();
        setYears();

        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
                // Only the iso value "US" shows the state header and selector; any other selected
                // country hides both.
                if(((Country)countries.getSelectedItem()).iso.equals("US")) {
                    findViewById(R.id.usstateSpinnerContainerHeader).setVisibility(View.VISIBLE);
                    findViewById(R.id.usstateSpinnerContainer).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.usstateSpinnerContainerHeader).setVisibility(View.GONE);
                    findViewById(R.id.usstateSpinnerContainer).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        Context context = getApplicationContext();
        // If this returns a list, the country spinner is filled now. Otherwise it stays empty
        // until COUNTRIES_RESPONSE arrives and setCountryEntries reads the list again. The state
        // list follows the same pattern.
        Country[] _countries = ClassicBillingManager.getCountryList(context);

        if(_countries != null) {
            setCountryEntries();
        }

        USState _usstates[] = ClassicBillingManager.getStateList(context);
        if(_usstates != null) {
            setStateEntries();
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // the call is wrapped to let super.onDestroy still run.
        try{unregisterReceiver(store_receiver);}catch(Exception e){}
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both known ids share one non-cancellable spinner dialog that differs only in its
        // message; any other id returns null.
        ProgressDialog payingDialog = new ProgressDialog(getParent());
        payingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        payingDialog.setCancelable(false);

        switch(id) {
        case PROGRESS_DIALOG:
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

    /**
     * Sets the expiration months for the month spinner box
     */
    private void setMonths() {
        // finalizePayment parses the selected entry with Integer.parseInt, so every string in
        // R.array.months must be a plain integer.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.months));
        expiryMonth.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Sets the expiration years for the year spinner box
     */
    private void setYears() {
        // The selected year is parsed with Integer.parseInt too, so R.array.years must contain
        // only integers.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.years));
        expiryYear.setAdapter(spinnerArrayAdapter);
    }

    private void setCountryEntries() {
        // The list is read again on every call, which lets both onCreate and the
        // COUNTRIES_RESPONSE broadcast use this method to refresh the spinner.
        ArrayAdapter<Country> spinnerArrayAdapter = new ArrayAdapter<Country>(this,android.R.layout.simple_spinner_item,ClassicBillingManager.getCountryList(getApplicationContext()));
        countries.setAdapter(spinnerArrayAdapter);
    }

    private void setStateEntries() {
        ArrayAdapter<USState> spinnerArrayAdapter = new ArrayAdapter<USState>(this,android.R.layout.simple_spinner_item,ClassicBillingManager.getStateList(getApplicationContext()));
        states.setAdapter(spinnerArrayAdapter);
    }

    private void finalizePayment() {
        TextView nameOnCard = (TextView)findViewById(R.id.nameOnCardTI);
        TextView cardNumber = (TextView)findViewById(R.id.cardNumberTI);
        TextView csc =  (TextView)findViewById(R.id.cscTI);
        TextView streetAddress =  (TextView)findViewById(R.id.streetAddressTI);
        TextView city =  (TextView)findViewById(R.id.cityTI);
        TextView zipCode =  (TextView)findViewById(R.id.zipcodeTI);


        // The first empty field wins: only one toast is shown and no request is sent. For example,
        // if both the name and the card number are empty, only "The name on card is required"
        // appears.
        if(nameOnCard.getText().length() == 0) {
            makeToast("The name on card is required");
        }else if(cardNumber.getText().length() == 0) {
            makeToast("The card number is required");
        } else if(csc.getText().length() == 0) {
            makeToast("The card security code is required");
        } else if(streetAddress.getText().length() == 0) {
            makeToast("Details on the billing address are missing");
        } else if(city.getText().length() == 0) {
            makeToast("Details on the billing address are missing");
        } else if(zipCode.getText().length() == 0) {
            makeToast("Details on the billing address are missing");
        } else {

            // The basket is read at submission time, so items added afterwards are not part of
            // this payment.
            ArrayList<IssueVariation> basket = StoreUtils.getBasket(getApplicationContext());

            // ivIds runs parallel to ivsToPurchase: for a basket of three items both arrays have
            // length 3, and ivIds[i] is the id of ivsToPurchase[i].
            ivsToPurchase = new IssueVariation[basket.size()];
            int ivIds[] = new int[basket.size()];

            for(int i=0; i<basket.size(); i++) {
                ivsToPurchase[i] = basket.get(i);
                ivIds[i] = basket.get(i).id;
            }

            // The progress dialog is shown before the request and is closed by the receiver on
            // either a response or a failure action.
            showDialog(PROGRESS_DIALOG);
            Context context = getApplicationContext();
            // The expiry month and year are sent as ints parsed from the selected strings. The
            // state is sent as its key and the country as its iso code.
            ClassicBillingManager.firstTimePayment(UserManager.getInstance(context).getUserId(),
                                                   ivIds,
                                                   nameOnCard.getText().toString(),
                                                   cardType,
                                                   cardNumber.getText().toString(),
                                                   csc.getText().toString(),
                                                   Integer.parseInt(expiryMonth.getSelectedItem().toString()),
                                                   Integer.parseInt(expiryYear.getSelectedItem().toString()),
                                                   streetAddress.getText().toString(),
                                                   city.getText().toString(),
                                                   ((USState)states.getSelectedItem()).key,
                                                   ((Country)countries.getSelectedItem()).iso,
                                                   zipCode.getText().toString(),
                                                   rememberPayment,
                                                   promoCode,
                                                   context);
        }
    }

    /**
     * A payment request has failed...
     */
    private void paymentFailed() {
        // Used for both an unsuccessful ResponseStatus and the FAILED action. ivsToPurchase is
        // left as it is, and the next submission overwrites it.
        makeToast("Your payment has failed, please check your card details and try again");
    }

    /**
     * Shows a toast
     * @param msg : The message
     */
    private void makeToast(final String msg) {
        // Posting to the UI thread lets this be called from any thread, and the toast uses the
        // parent activity's context.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getParent(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void synced() {
        // The dismissal is wrapped because dismissDialog throws if this dialog id was never shown.
        try{dismissDialog(SUCCESS_DIALOG_ID);}catch(Exception e){}
        //Clears the cart
        StoreUtils.clearBasket(getApplicationContext());

        // Opens BravelixHome with the NAVIGATE action, asking for the library section with a
        // reset. It then resets StoreActivityGroup.group, so the store flow starts fresh next
        // time.
        Intent intent = new Intent(this, BravelixHome.class);
        intent.setAction("com.bravelix.graphiclyhome.NAVIGATE");
        intent.putExtra("extra_section", "library");
        intent.putExtra("extra_reset_section", true);
        startActivity(intent);

        StoreActivityGroup.group.reset();
    }
}
