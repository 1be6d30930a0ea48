/*
 * Turns JSON read from a Jackson 1.x streaming parser into comic and community model objects, and
 * turns a past Date into a relative "time ago" phrase. Each parse method expects the parser to sit
 * on the START_OBJECT of one object. It reads name/value pairs until the matching END_OBJECT and
 * leaves the parser there, so a caller looping over an array can call nextToken to reach the next
 * element. Nested objects and arrays are handed to the other parse methods or skipped, so the
 * outer loop does not stop on an inner END_OBJECT. Issue variations and titles can be dropped by
 * id, and grouped activities use getTimeStamp for their relative time.
 */
package com.bravelix.service.helper;

import android.text.format.DateFormat;

import com.bravelix.model.comic.Creative;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.Publisher;
import com.bravelix.model.comic.Title;
import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.model.community.ActivityType;
import com.bravelix.model.community.ClientUser;
import com.bravelix.model.community.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * All methods are static and share no state beyond the parser passed in, so the caller owns the
 * parser's position and lifetime.
 */
public class JsonParserUtil {


    /**
     * Returns null when the IssueVariationId value matches one entry of the comma-separated
     * idsToSkip. The rest of the object is still read, so the parser ends on its END_OBJECT either
     * way. idsToSkip must not be null if the object has an IssueVariationId field. An empty string
     * splits to a single empty entry that no number matches, so nothing is skipped.
     */
    public static IssueVariation parseIssueVariation(JsonParser jp, String idsToSkip) throws JsonParseException, IOException {
        IssueVariation iv = new IssueVariation();

        String[] ids;
        boolean skipped = false;

        // Each pass reads one field: the current token is the field name, and one nextToken moves
        // onto its value.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String namefield = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            // Structured values are handled before the scalar fields, so any array or object under
            // an unknown name is skipped whole; otherwise its inner tokens would be read as this
            // object's fields.
            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                // Publisher may arrive as an array of objects; each element is parsed in turn and
                // the last one is kept.
                if (namefield.equals("Publisher")) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        iv.publisher = parsePublisher(jp);
                    }
                } else if (namefield.equals("Creatives")) {
                    ArrayList<Creative> creatives = new ArrayList<Creative>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        creatives.add(parseCreator(jp));
                    }
                    // The list is copied into an array of the same size, keeping the order in
                    // which the creatives appeared.
                    int count = 0;
                    iv.creatives = new Creative[creatives.size()];
                    for (Creative crea : creatives) {
                        iv.creatives[count] = crea;
                        count++;
                    }
                } else {
                    jp.skipChildren();
                }

            } else if (jp.getCurrentToken() == JsonToken.START_OBJECT) {

                if (namefield.equals("Publisher")) {
                    iv.publisher = parsePublisher(jp);
                } else {
                    jp.skipChildren();
                }

            } else if (namefield.equals("IssueVariationId")) {
                iv.id = jp.getIntValue();
                // The id is compared as decimal text against each entry, with no trimming. With
                // idsToSkip "12,34", an id of 34 matches and the result becomes null, but with
                // "12, 34" the entry " 34" never matches.
                ids = idsToSkip.split(",");
                for (String id : ids) {
                    if (String.valueOf(iv.id).equals(id)) {
                        // The current value is a number, not an object or array, so skipChildren
                        // leaves the parser where it is and later fields are still parsed.
                        jp.skipChildren();
                        skipped = true;
                    }
                }

            } else if (namefield.equals("IssueNumber")) {
                iv.issueNumber = jp.getText();
            } else if (namefield.equals("IssueId")) {
                iv.issueId = jp.getIntValue();
            } else if (namefield.equals("ComicId")) {
                iv.comicId = jp.getIntValue();
            } else if (namefield.equals("CoverDescription")) {
                iv.coverDescription = jp.getText();
            } else if (namefield.equals("NoPages")) {
                iv.numPages = jp.getIntValue();
            } else if (namefield.equals("Blurb")) {
                iv.blurb = jp.getText();
            } else if (namefield.equals("Sequence")) {
                iv.sequence = jp.getIntValue();
            } else if (namefield.equals("CoverDate")) {
                // Cover and release dates pass false to JSONHelper.getDate, while the community
                // parsers below pass true.
                iv.coverDate = JSONHelper.getDate(jp.getText(), false);
            } else if (namefield.equals("ReleaseDate")) {
                iv.releaseDate = JSONHelper.getDate(jp.getText(), false);
            } else if (namefield.equals("Thumb")) {
                iv.coverThumb = jp.getText();
            } else if (namefield.equals("Small")) {
                iv.coverSmall = jp.getText();
            } else if (namefield.equals("Medium")) {
                iv.coverMedium = jp.getText();
            } else if (namefield.equals("Large")) {
                iv.coverLarge = jp.getText();
            } else if (namefield.equals("WebUrl")) {
                iv.webUrl = jp.getText();
            } else if (namefield.equals("ShortWebUrl")) {
                iv.shortWebUrl = jp.getText();
            } else if (namefield.equals("Overall")) {
                iv.overallRating = jp.getFloatValue();
            } else if (namefield.equals("Title")) {
                iv.title = jp.getText();
            } else if (namefield.equals("Cost")) {
                iv.cost = jp.getFloatValue();
            }
        }
        // The skip flag is checked only after the whole object has been consumed, so the caller's
        // array loop stays in step.
        return (skipped) ? null : iv;
    }


    /**
     * Reads the five title fields it knows and ignores other scalar fields. It calls skipChildren
     * nowhere, so the object is expected to hold only scalar values.
     */
    public static Title parseTitle(JsonParser jp) throws JsonParseException, IOException {
        Title title = new Title();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String namefield = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (namefield.equals("ComicId")) {
                title.id = jp.getIntValue();
            } else if (namefield.equals("Title")) {
                title.name = jp.getText();
            } else if (namefield.equals("NumberOfIssues")) {
                title.numberOfIssues = jp.getIntValue();
            } else if (namefield.equals("IssueCoverThumbnail")) {
                title.coverThumb = jp.getText();
            } else if (namefield.equals("Overall")) {
                title.rating = jp.getFloatValue();
            }
        }// end while loop

        return title;
    }

    /**
     * Reads the same fields as the one-argument parseTitle, but returns null when ComicId matches
     * an entry of the comma-separated titlesIdsToSkip; for example, "5,9" drops the title with id
     * 9. titlesIdsToSkip must not be null when a ComicId field is present.
     */
    public static Title parseTitle(JsonParser jp, String titlesIdsToSkip) throws JsonParseException, IOException {
        Title title = new Title();

        String[] ids;
        boolean skipped = false;

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String namefield = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (namefield.equals("ComicId")) {
                title.id = jp.getIntValue();
                ids = titlesIdsToSkip.split(",");
                for (String id : ids) {
                    if (String.valueOf(title.id).equals(id)) {
                        // As in parseIssueVariation, skipChildren on a numeric value does nothing;
                        // only the flag decides the null result.
                        jp.skipChildren();
                        skipped = true;
                    }
                }
            } else if (namefield.equals("Title")) {
                title.name = jp.getText();
            } else if (namefield.equals("NumberOfIssues")) {
                title.numberOfIssues = jp.getIntValue();
            } else if (namefield.equals("IssueCoverThumbnail")) {
                title.coverThumb = jp.getText();
            } else if (namefield.equals("Overall")) {
                title.rating = jp.getFloatValue();
            }

        }
        return (skipped) ? null : title;
    }

    /**
     * Used both for a Publisher object nested in an issue variation and for each element of a
     * Publisher array. Unlisted scalar fields are ignored.
     */
    public static Publisher parsePublisher(JsonParser jp) throws JsonParseException, IOException {
        Publisher pub = new Publisher();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String namefield = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (namefield.equals("PublisherId")) {
                pub.id = jp.getIntValue();
            } else if (namefield.equals("Nom")) {
                pub.name = jp.getText();
            } else if (namefield.equals("Name")) {
                pub.name = jp.getText();
            } else if (namefield.equals("Logo")) {
                pub.logo = jp.getText();
            } else if (namefield.equals("NumberOfComics")) {
                pub.numComics = jp.getIntValue();
            } else if (namefield.equals("NumberOfIssues")) {
                pub.numIssues = jp.getIntValue();
            } else if (namefield.equals("CreatorOwned")) {
                pub.creatorOwned = jp.getBooleanValue();
            } else if (namefield.equals("Exclusive")) {
                pub.exclusive = jp.getBooleanValue();
            } else if (namefield.equals("Independent")) {
                pub.independent = jp.getBooleanValue();
            }
        }
        return pub;
    }

    /**
     * Builds one creative from a flat object; Type is kept as the raw int alongside its
     * TypeDescription text.
     */
    public static Creative parseCreator(JsonParser jp) throws JsonParseException, IOException {
        Creative crea = new Creative();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String namefield = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (namefield.equals("Id")) {
                crea.id = jp.getIntValue();
            } else if (namefield.equals("Avatar")) {
                crea.avatar = jp.getText();
            } else if (namefield.equals("Forename")) {
                crea.firstname = jp.getText();
            } else if (namefield.equals("Surname")) {
                crea.lastname = jp.getText();
            } else if (namefield.equals("Type")) {
                crea.type = jp.getIntValue();
            } else if (namefield.equals("TypeDescription")) {
                crea.typeDescription = jp.getText();
            }
        }

        return crea;
    }


    /**
     * Builds one grouped activity, including its lists of issue variations and friends. The
     * Activity field is matched by name before the token type is checked, so its value is always
     * walked as an object. Likes is discarded with skipChildren.
     */
    public static ActivityGrouped parseActivityGrouped(JsonParser jp) throws JsonParseException, IOException {

        ActivityGrouped actGrouped = new ActivityGrouped();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String namefield = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (namefield.equals("Likes")) {
                jp.skipChildren();
            } else if (namefield.equals("Activity")) {
                // This inner loop walks the Activity object's own fields until its END_OBJECT,
                // then control returns to the outer loop for the next field.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String activityfield = jp.getCurrentName();
                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                    if (activityfield.equals("DeviceId")) {
                        actGrouped.device = Device.parseInt(jp.getIntValue());
                    } else if (activityfield.equals("Date")) {
                        // The Date inside Activity becomes the relative text in timeStamp, while
                        // the outer Date field below is stored as a Date; both are parsed with the
                        // true flag.
                        actGrouped.timeStamp = getTimeStamp(JSONHelper.getDate(jp.getText(), true));
                    }
                }
            } else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                if (namefield.equals("IssueVariations")) {
                    actGrouped.issueVariations = new ArrayList<IssueVariation>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // An empty skip list means no variation is dropped here, and the null
                        // check keeps null entries out of the list.
                        IssueVariation iv = JsonParserUtil.parseIssueVariation(jp, "");
                        if (iv != null) {
                            actGrouped.issueVariations.add(iv);
                        }
                    }
                } else if (namefield.equals("Friends")) {
                    actGrouped.friends = new ArrayList<ClientUser>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        ClientUser fr = parseFriend(jp);
                        if (fr != null) {
                            actGrouped.friends.add(fr);
                        }
                    }
                }

            } else if (namefield.equals("ActivityGroupId")) {
                actGrouped.groupId = jp.getIntValue();
            } else if (namefield.equals("ActivityType")) {
                actGrouped.type = ActivityType.getType(jp.getIntValue());
            } else if (namefield.equals("AvatarPublic")) {
                actGrouped.avatar = jp.getText();
            } else if (namefield.equals("Date")) {
                actGrouped.date = JSONHelper.getDate(jp.getText(), true);
            } else if (namefield.equals("ForeName")) {
                actGrouped.firstname = jp.getText();
            } else if (namefield.equals("Surname")) {
                actGrouped.lastname = jp.getText();
            } else if (namefield.equals("ClientUserId")) {
                actGrouped.userId = jp.getIntValue();
            } else if (namefield.equals("Details")) {
                actGrouped.details = jp.getText();
            }


        }
        return actGrouped;
    }

    /**
     * Builds one ClientUser from a friend object and returns it whatever fields were present.
     * UserPreference is skipped whole with skipChildren; every other listed field is read as a
     * scalar.
     */
    public static ClientUser parseFriend(JsonParser jp) throws JsonParseException, IOException {
        ClientUser fr = new ClientUser();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String namefield = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (namefield.equals("Id")) {
                fr.id = jp.getIntValue();
            } else if (namefield.equals("AboutMe")) {
                fr.aboutMe = jp.getText();
            } else if (namefield.equals("AvatarFriend")) {
                fr.avatarFriend = jp.getText();
            } else if (namefield.equals("AvatarPublic")) {
                fr.avatarPublic = jp.getText();
            } else if (namefield.equals("Bio")) {
                fr.bio = jp.getText();
            } else if (namefield.equals("DateOfBirth")) {
                fr.dateOfBirth = JSONHelper.getDate(jp.getText(), true);
            } else if (namefield.equals("Email")) {
                fr.email = jp.getText();
            } else if (namefield.equals("Forename")) {
                fr.firstname = jp.getText();
            } else if (namefield.equals("Surname")) {
                fr.lastname = jp.getText();
            } else if (namefield.equals("Gender")) {
                // Gender is read with getBooleanValue, so the value must be a JSON true or false;
                // a string or number makes Jackson throw.
                fr.gender = jp.getBooleanValue();
            } else if (namefield.equals("LevelAttained")) {
                fr.level = jp.getIntValue();
            } else if (namefield.equals("Location")) {
                fr.location = jp.getText();
            } else if (namefield.equals("UserPreference")) {
                jp.skipChildren();
            }
        }
        return fr;
    }

    /**
     * Describes how long ago date was, relative to now, in the coarsest fitting unit: years,
     * months, days, hours, minutes or seconds. The difference is in milliseconds, and each count
     * is truncated by integer division. A future date gives a negative difference, which fails
     * every check and reads "about now". date must not be null.
     */
    public static String getTimeStamp(Date date) {
        String difference_In_Time;
        Date currentDate = new Date();
        difference_In_Time = "";


        long difference = currentDate.getTime() - date.getTime();

        Long dif = Long.valueOf(difference);

        // 31536000000 ms is 365 days and 63072000000 ms is 730 days, so anything over one year but
        // under two reads "about a year ago". 800 days gives 800 / 365 = 2, "2 years ago".
        if (dif.compareTo(Long.decode("31536000000")) > 0) {

            if (dif.compareTo(Long.valueOf("63072000000")) < 0) {
                difference_In_Time = "about a year ago";
            } else {
                difference_In_Time = String.valueOf((difference / 1000 / 60 / 60 / 24 / 365)) + " years ago";
            }
        } else if (dif.compareTo(Long.decode("2592000000")) > 0) {

            // 2592000000 ms is 30 days and 5184000000 ms is 60 days, and months count as 30 days.
            // 100 days (8640000000 ms) gives 100 / 30 = 3, "3 months ago". Because the checks use
            // strict greater-than, exactly 365 days lands here as "12 months ago".
            if (dif.compareTo(Long.decode("5184000000")) < 0) {
                difference_In_Time = "about a month ago";
            } else {
                difference_In_Time = String.valueOf((difference / 1000 / 60 / 60 / 24 / 30)) + " months ago";
            }

        } else if (dif.compareTo(Long.decode("86400000")) > 0) {

            // 86400000 ms is one day and 172800000 ms is two. Between them the text gives the
            // clock time of date, formatted by Android's DateFormat with pattern h:mmaa: hour
            // without a leading zero, two-digit minutes, then the AM/PM marker.
            if (dif.compareTo(Long.decode("172800000")) < 0) {
                difference_In_Time = "yesterday at " + DateFormat.format("h:mmaa", date);

            } else {
                // For example, 5.5 days truncates to "5 days ago".
                difference_In_Time = String.valueOf((difference / 1000 / 60 / 60 / 24)) + " days ago";
            }

        }
        //Check If Under 1Day
        else if (dif > 60 * 60 * 1000)

        {
            //Under 2Hrs
            if (dif < 60 * 60 * 2 * 1000) {
                difference_In_Time = "about an hour ago";

            } else {
                // Between two hours and one day the count is truncated, so 150 minutes gives "2
                // hours ago".
                difference_In_Time = String.valueOf((difference / 1000 / 60 / 60)) + " hours ago";
            }
        }
        //Check if under 1Hr
        else if (dif > 60 * 1000)

        {
            //under 2mins
            if (dif < 60 * 2 * 1000) {
                difference_In_Time = "about a minute ago";
            } else {
                // Exactly one hour (3600000 ms) is not greater than the hour limit, so it lands
                // here and reads "60 minutes ago".
                difference_In_Time = String.valueOf((difference / 1000 / 60)) + " minutes ago";
            }
        }
        //check if under 1min
        else if (dif > 1 * 1000)

        {
            //under 2secs
            if (dif < 1 * 2 * 1000) {
                difference_In_Time = "a second ago";
            } else {
                // 59.9 seconds truncates to "59 seconds ago".
                difference_In_Time = String.valueOf((difference / 1000)) + " seconds ago";
            }
        } else {
            // Reached for a difference of 1000 ms or less, including zero and negative values.
            difference_In_Time = "about now";
        }


        return difference_In_Time;
    }

}
