package com.bravelix.utils;

import android.content.Context;
import android.util.Log;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.purchase.PaymentCardDetails;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The basket lives only in the app-private file "basket" as a serialized ArrayList. Every method
 * rereads it, so no copy is kept in memory between calls.
 */
public class StoreUtils {
	
	private static final String BASKET_FILE_NAME = "basket";
	
	public static PaymentCardDetails userPaymentCardDetails;
	
	/**
	 * Return the basket
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<IssueVariation> getBasket(Context context) {
		ArrayList<IssueVariation> basket;
		try {
			// Any failure to open, deserialize or cast the file, including a first run with no
			// file yet, yields an empty basket rather than an error.
			FileInputStream basket_reader = context.getApplicationContext().openFileInput(
					BASKET_FILE_NAME);
			ObjectInputStream input_stream = new ObjectInputStream(basket_reader);
			basket = (ArrayList<IssueVariation>) input_stream.readObject();
			input_stream.close();
		} catch (Exception ex) {
			basket = new ArrayList<IssueVariation>();
		}
		return basket;
	}
	
	/**
	 * Persists the current basket
	 */
	public static void saveBasket(ArrayList<IssueVariation> basket, Context context) {
		try {
			// MODE_PRIVATE makes each save replace the whole file. Failures are only
			// logged, so callers cannot tell the basket was not written.
			FileOutputStream fos = context.getApplicationContext().openFileOutput(BASKET_FILE_NAME,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(fos);
			oos.writeObject(basket);
			oos.close();
			fos.close();
		} catch (Exception ex) {
			Log.d("nook", ex.toString());
		}
	}
	
	/**
	 * Returns the number of items in the basket
	 */
	@SuppressWarnings("unchecked")
	public static int getBasketSize(Context context) {
		ArrayList<IssueVariation> basket;
		try {
			FileInputStream basket_reader;
			basket_reader = context.getApplicationContext().openFileInput(BASKET_FILE_NAME);
			ObjectInputStream input_stream = new ObjectInputStream(basket_reader);
			basket = (ArrayList<IssueVariation>) input_stream.readObject();
			input_stream.close();
	
		} catch (Exception ex) {
			basket = new ArrayList<IssueVariation>();
		}
		// Returns 0 when the file is missing or unreadable.
		return basket.size();
	}
	
	/**
	 * Adds an IssueVariation to the current basket
	 * @param item
	 * @return false if not added (because its already there), true if it's added now.
	 */
	@SuppressWarnings("unchecked")
	public static boolean addItem(IssueVariation item, Context context) {
		ArrayList<IssueVariation> basket;
		try {
			FileInputStream basket_reader = context.getApplicationContext().openFileInput(BASKET_FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(basket_reader);
			basket = (ArrayList<IssueVariation>) ois.readObject();
			ois.close();
		} catch (Exception ex) {
			basket = new ArrayList<IssueVariation>();
		}
		
		
		// Items count as the same when their id fields are equal; other fields are not compared.
		boolean is_in_basket = false;
		for (IssueVariation iv : basket) {
			if (iv.id == item.id) {
				is_in_basket = true;
			}
		}
		
		if (is_in_basket) {
			return false;
		} else {
			basket.add(item);
			saveBasket(basket, context);
			return true;
		}
	}
	
	/**
	 * Removes an IssueVariation from the current basket
	 * @param item
	 */
	@SuppressWarnings("unchecked")
	public static void removeItem(IssueVariation item, Context context) {
		ArrayList<IssueVariation> basket;
		try {
			FileInputStream basket_reader = context.getApplicationContext().openFileInput(BASKET_FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(basket_reader);
			basket = (ArrayList<IssueVariation>) ois.readObject();
			ois.close();
		} catch (Exception ex) {
			basket = new ArrayList<IssueVariation>();
		}
		
		// Only the first entry with a matching id is removed. The basket is saved even when
		// nothing matched, so an unreadable file is replaced by an empty list.
		for (int i = 0; i < basket.size(); i++) {
			if (basket.get(i).id == item.id) {
				basket.remove(i);
				break;
			}
		}
		saveBasket(basket, context);
	}

    /**
     * Removes an IssueVariation from the current basket
     */
    @SuppressWarnings("unchecked")
    public static void removeItemByIvId(int ivId, Context context) {
        ArrayList<IssueVariation> basket;
        try {
            FileInputStream basket_reader = context.getApplicationContext().openFileInput(BASKET_FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(basket_reader);
            basket = (ArrayList<IssueVariation>) ois.readObject();
            ois.close();
        } catch (Exception ex) {
            basket = new ArrayList<IssueVariation>();
        }

        for (int i = 0; i < basket.size(); i++) {
            if (basket.get(i).id == ivId) {
                basket.remove(i);
                break;
            }
        }
        saveBasket(basket, context);
    }
	
	/**
	 * Removes an IssueVariation from the current basket
	 * @throws IndexOutOfBoundsException
	 */
	@SuppressWarnings("unchecked")
	public static void removeItem(int idx, Context context) throws IndexOutOfBoundsException {
		ArrayList<IssueVariation> basket;
		try {
			FileInputStream basket_reader = context.getApplicationContext().openFileInput(BASKET_FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(basket_reader);
			basket = (ArrayList<IssueVariation>) ois.readObject();
			ois.close();
		} catch (Exception ex) {
			basket = new ArrayList<IssueVariation>();
		}
		
		// An out-of-range idx throws here, before the save, so the stored basket stays unchanged.
		basket.remove(idx);
		saveBasket(basket, context);
	}
	
	/**
	 * Clears the entire basket
	 */
	public static void clearBasket(Context context) {
		// Writes an empty list instead of deleting the file, so later reads succeed and return an
		// empty basket.
		ArrayList<IssueVariation> basket = new ArrayList<IssueVariation>();
		saveBasket(basket, context);
	}
	
	/**
	 * Check if an Issue Variation has been already added to the basket
	 * @param item
	 * @return true if it is already in the basket or false if it is not added
	 */
	@SuppressWarnings("unchecked")
	public static boolean isAddedToBasket(IssueVariation item, Context context) {
		ArrayList<IssueVariation> basket;
		try {
			FileInputStream basket_reader = context.getApplicationContext().openFileInput(BASKET_FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(basket_reader);
			basket = (ArrayList<IssueVariation>) ois.readObject();
			ois.close();
		} catch (Exception ex) {
			basket = new ArrayList<IssueVariation>();
		}
		
		boolean is_in_basket = false;
		for (int i = 0; i < basket.size(); i++) {
			if (basket.get(i).id == item.id) {
				is_in_basket = true;
				break;
			}
		}
		return is_in_basket;
	}

}
