/*
 * List adapter for store issues that renders each row with cover, title, publisher, price or
 * ownership state, and a five-star rating. It also acts as a SectionIndexer for fast scrolling.
 * The caller passes in a list, and ArrayAdapter keeps that list. ComicsScreen appends to it
 * through getItems and then calls notifyDataSetChanged. The override of that method rebuilds the
 * letter-to-position index and the sorted section array after each change.
 */
package com.bravelix.activity.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.utils.image.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ComicsListAdapter extends ArrayAdapter<IssueVariation> implements
		SectionIndexer {
	/**
	 * The same list object that ArrayAdapter holds, so items added here become rows once
	 * notifyDataSetChanged is called.
	 */
	private List<IssueVariation> items;
	/**
	 * Maps each first letter to the smallest position whose title starts with it.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Sorted keys of alphaIndexer. They are filled only by notifyDataSetChanged, so before its
	 * first call this field is null.
	 */
	String[] sections;

	protected ImageDownloader imgDownloader;

	public ComicsListAdapter(Context context, List<IssueVariation> ivs) {
		super(context, 0, ivs);
		imgDownloader = new ImageDownloader(true, false);
		imgDownloader.setDefaultImg(R.drawable.default_cover_thumb);
		items = ivs;
	}

	public List<IssueVariation> getItems() {
		return items;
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
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					inflater);
			vi.inflate(R.layout.store_comics_listitemview, (LinearLayout) v,
					true);

			holder = new ViewHolder();
			holder.imgView = (ImageView) v
					.findViewById(R.id.store_comics_item_cover);
			holder.titleView = (TextView) v
					.findViewById(R.id.store_comics_item_txt);
			holder.publisherView = (TextView) v
					.findViewById(R.id.store_comics_item_pubinfo_txt);
			holder.costView = (TextView) v
					.findViewById(R.id.store_comics_price_txt);
			holder.star1 = (ImageView) v
					.findViewById(R.id.store_comics_item_ratingStar1);
			holder.star2 = (ImageView) v
					.findViewById(R.id.store_comics_item_ratingStar2);
			holder.star3 = (ImageView) v
					.findViewById(R.id.store_comics_item_ratingStar3);
			holder.star4 = (ImageView) v
					.findViewById(R.id.store_comics_item_ratingStar4);
			holder.star5 = (ImageView) v
					.findViewById(R.id.store_comics_item_ratingStar5);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// A recycled row whose title already matches this item's coverDescription is returned as
		// is, without rebinding price, stars or image.
		if (!holder.titleView.getText().equals(iv.coverDescription)) {

			holder.titleView.setText(iv.coverDescription);
			holder.publisherView.setText(iv.publisher.name);
			float overallRating = iv.overallRating;
			// Ownership takes priority over price: an owned issue shows "owned" even if it costs
			// money, and an unowned zero-cost issue shows "free".
			if (ComicDBHelper.own(getContext(), iv.id)) {
				holder.costView.setText("owned");
			} else {
				if (iv.cost == 0) {
					holder.costView.setText("free");
				} else {
					java.text.DecimalFormat Currency = new java.text.DecimalFormat(
							"$#0.00 ");
					holder.costView.setText(Currency.format(iv.cost));
				}
			}

			// All stars are reset to off first, because a recycled row may still show stars lit
			// for its previous item.
			holder.star1.setImageResource(android.R.drawable.star_big_off);
			holder.star2.setImageResource(android.R.drawable.star_big_off);
			holder.star3.setImageResource(android.R.drawable.star_big_off);
			holder.star4.setImageResource(android.R.drawable.star_big_off);
			holder.star5.setImageResource(android.R.drawable.star_big_off);

			// IF THERE IS NO RATING SHOW NOTHING
			if (overallRating == 0) {
				holder.star1.setVisibility(View.GONE);
				holder.star2.setVisibility(View.GONE);
				holder.star3.setVisibility(View.GONE);
				holder.star4.setVisibility(View.GONE);
				holder.star5.setVisibility(View.GONE);

			} else {
				holder.star1.setVisibility(View.VISIBLE);
				holder.star2.setVisibility(View.VISIBLE);
				holder.star3.setVisibility(View.VISIBLE);
				holder.star4.setVisibility(View.VISIBLE);
				holder.star5.setVisibility(View.VISIBLE);
			}

			// FILL IN THE STARS FOR RATING DATA
			if (overallRating > 10) {
				holder.star1.setImageResource(android.R.drawable.star_big_on);
				if (overallRating > 30) {
					holder.star2.setImageResource(android.R.drawable.star_big_on);
					if (overallRating > 50) {
						holder.star3.setImageResource(android.R.drawable.star_big_on);
						if (overallRating > 70) {
							holder.star4.setImageResource(android.R.drawable.star_big_on);
							if (overallRating > 90) {
								holder.star5.setImageResource(android.R.drawable.star_big_on);
							}
						}						
					}
				}
			}

			imgDownloader.download(iv.coverThumb, holder.imgView, false, false);
		}
		return v;
	}

	private class ViewHolder {
		ImageView imgView, star1, star2, star3, star4, star5;
		TextView titleView;
		TextView publisherView;
		TextView costView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		alphaIndexer = new HashMap<String, Integer>();
		// Walks from the last position to the first, so a later put for the same letter overwrites
		// the earlier one and the map keeps the smallest position. For example, "Fables" at 1 and
		// "The Flash" at 3 both give F, and F maps to 1.
		for (int j = (getCount() - 1); j >= 0; j--) {
			IssueVariation element = getItem(j);
			String index = element.title;
			// Leading "the " and then "a " are removed without regard to case, in that order. "The
			// A Team" becomes "A Team" and then "Team", so it is indexed under T.
			if (index.toLowerCase().startsWith("the ")) {
				index = index.substring(4);
			}
			if (index.toLowerCase().startsWith("a ")) {
				index = index.substring(2);
			}
			// The first character is kept with its case as is, so "b" and "B" become separate
			// sections.
			index = index.substring(0, 1);
			alphaIndexer.put(index, j);
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		Iterator<String> it = sectionLetters.iterator();
		ArrayList<String> sectionList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			sectionList.add(key);
		}
		// Natural String order puts uppercase letters before lowercase ones and digits before
		// both.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	public int getPositionForSection(int section) {
		// The section index is used directly as an index into the sorted array, and its letter is
		// mapped back to its first position.
		String letter = sections[section];

		return alphaIndexer.get(letter);
	}

	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	public Object[] getSections() {
		return sections;
	}
}
