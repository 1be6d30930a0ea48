/*
 * Shows the shopping basket as list rows with cover, description, publisher and price, and can
 * remove an item on tap. Rows are built from the list StoreUtils.getBasket returns when the
 * adapter is created. A removal updates the stored basket first, then the adapter's own list, then
 * notifies observers so that screens such as the cart can recompute totals. Cover images load
 * through an ImageDownloader that shows a default thumbnail until the image arrives.
 */
package com.bravelix.activity.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.utils.StoreUtils;
import com.bravelix.utils.image.ImageDownloader;

import java.text.DecimalFormat;

public class CartAdapter extends ArrayAdapter<IssueVariation>{

	protected ImageDownloader imgDownloader;
	/**
	 * Set once in the constructor; it decides for every row whether the remove button shows and
	 * gets a click handler.
	 */
	private boolean itemsRemovable;
	
	public CartAdapter(Context context,boolean isRemovable) {
		super(context, 0,StoreUtils.getBasket(context));
		itemsRemovable = isRemovable;
		imgDownloader = new ImageDownloader(false, true);
		imgDownloader.setDefaultImg(R.drawable.default_cover_thumb);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final IssueVariation iv = getItem(position);
        ViewHolder holder;
        
        if (v == null) {
            v = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
            vi.inflate(R.layout.store_cart_listitemview, (LinearLayout)v, true);
        	holder = new ViewHolder();
        	holder.imgView = (ImageView)v.findViewById(R.id.store_cart_item_cover);
        	holder.txtView = (TextView)v.findViewById(R.id.store_cart_item_txt);
        	holder.subTxtView = (TextView)v.findViewById(R.id.store_cart_item_sub_txt);
        	holder.costView = (TextView)v.findViewById(R.id.store_cart_item_cost);
        	holder.removeBtn = v.findViewById(R.id.store_cart_item_remove_btn);
        	v.setTag(holder);
        }else{
        	holder = (ViewHolder)v.getTag();
        }

        // Recycled rows are rebound only when their shown title differs from this item's
        // coverDescription, so a row already showing that description keeps its old price, button
        // and image.
        if(!holder.txtView.getText().equals(iv.coverDescription)){
        	holder.txtView.setText(iv.coverDescription);
        	holder.subTxtView.setText(iv.publisher.name);

        	float cost = iv.cost;
        	// A cost of 3.5 formats as "$3.50 ", with the trailing space kept from the pattern.
        	DecimalFormat Currency = new DecimalFormat("$#0.00 ");
        	holder.costView.setText(Currency.format(cost));
  	    			
        	if(this.itemsRemovable){
        		holder.removeBtn.setVisibility(View.VISIBLE);
        		// The listener captures this row's item, and it is replaced whenever the row is
        		// rebound, so a tap removes the item the row currently shows.
        		holder.removeBtn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	removeItemFromBasket(iv);
	                }
	            });
        	}else{
        		// INVISIBLE rather than GONE keeps the button's space, so the layout of the row
        		// stays the same in both modes.
        		holder.removeBtn.setVisibility(View.INVISIBLE);
        	}
        	
	    	imgDownloader.download(iv.coverThumb, holder.imgView, false, false);
        }
        return v;
    }
    
    private void removeItemFromBasket(IssueVariation iv){
    	// Updates the stored basket before the adapter, so observers that reread the basket during
    	// notifyDataSetChanged see the item already gone.
    	StoreUtils.removeItem(iv, getContext());
		remove(iv);
		notifyDataSetChanged();
    }
    
    private class ViewHolder{
    	ImageView imgView;
    	TextView txtView;
    	TextView subTxtView;
    	TextView costView;
    	View removeBtn;
    }
}
