/*
 * Serializable record of one issue variation: identifiers, cover images, ratings, dates, sync and
 * promo flags, publisher, creatives and local or download paths. VerifyComicTilesCommand uses its
 * id to build tile paths.
 */
package com.bravelix.model.comic;

import java.io.Serializable;
import java.util.Date;

public class IssueVariation implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id, comicId, issueId, printrun;
	public boolean toBeSync;
	public String issueNumber, title, coverLarge, coverMedium,
			coverSmall, coverThumb, blurb, extraInfo;
	public float overallRating, coverRating, artRating, storyRating;
	public int numPages, status, sequence, volumeNo, regionId;
	public boolean syncing;
	public Date releaseDate, coverDate;
	public boolean promo, toBeUnsync, availableForPlatform;
	
	public String webUrl, coverOriginal;
    public String shortWebUrl; 
    /**
     * Starts at 0 explicitly; every other field keeps Java's default until it is set.
     */
    public int bookmark = 0;
    public Publisher publisher;
    public Creative[] creatives;
    public String coverDescription;
    public String offlinePath;
    public Date lastRead;
    public String mobileDownloadPath;
    public float cost;
    public int issueCoverId;
    public int issueVariationTypeId;
	
}//end of class
