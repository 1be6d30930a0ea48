/*
 * Holds a subset of IssueVariation's fields, without the sync flags, web URLs, bookmark, creatives
 * or offline path, and it is not Serializable, unlike IssueVariation.
 */
package com.bravelix.model.comic;

import java.util.Date;

public class LightIssueVariation {

	public int id, comicId, issueId, printrun;
	public String issueNumber, title, coverLarge, coverMedium,
			coverSmall, coverThumb, blurb, extraInfo;
	public float overallRating, coverRating, artRating, storyRating;
	public int numPages, status, sequence, volumeNo, regionId;

	public Date releaseDate, coverDate, lastRead;
	public boolean promo;
	
	public Publisher publisher;
	public boolean availableForPlatform;
	public String coverDescription;
	public String coverOriginal;
	public String mobileDownloadPath;
	public float cost;
	public int issueCoverId;
	public int issueVariationTypeId;


}//end of class
