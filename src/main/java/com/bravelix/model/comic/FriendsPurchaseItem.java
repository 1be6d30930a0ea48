/*
 * Plain record of one purchase: who bought which issue variation, when (kept as a string), its
 * cover details and price.
 */
package com.bravelix.model.comic;

public class FriendsPurchaseItem {

	public int clientUserId;
	public int comicId;
	public int issueVariationId;
	public int issueNo;
	public String title;
	public String purchasedBy;
	public String purchaseTimeStamp;
	public String coverDescription;
	public String coverThumb;
	public String extraInfo;
	public String friendThumbnail;
	public float price;	
}
