/*
 * Carries a news entry's server fields and passes them between screens by parcelling.
 * writeToParcel writes each field in a fixed order, and the private Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The six release flags travel as one boolean
 * array.
 */
package com.meldenex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One news, event, tutorial or showcase entry. Dates are server timestamps such as
 * "2024-03-05T10:00:00.000". It is handed to the detail screen as a Parcelable.
 */
public class NewsItem implements Parcelable {
    public long serverId;
    public String adId;
    public String thumbnailBlobKey;
    public String pictureBlobKey;
    public String[] pictureBlobKeys;
    public String videoLinkUrl;
    public String hyperLinkUrl;
    public String subject;
    public String message;
    public String publisher;
    public String publishDate;
    public String eventDateFrom;
    public String eventDateTo;
    public boolean isReleaseAsEvents;
    public boolean isReleaseAsNews;
    public boolean isReleaseAsTutorials;
    public boolean isReleaseAsShowcase;
    public boolean isReleaseInSideMenu;
    public boolean isReleaseInFullScreen;
    /**
     * Defaults to an empty array rather than null on a newly built item. The Parcel constructor
     * replaces it with whatever was written.
     */
    public long[] releaseInSelectors = new long[0];

    public NewsItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or moving a field on one
     * side without the other shifts every later read.
     */
    private NewsItem(Parcel in) {
        serverId = in.readLong();
        adId = in.readString();
        thumbnailBlobKey = in.readString();
        pictureBlobKey = in.readString();
        pictureBlobKeys = in.createStringArray();
        videoLinkUrl = in.readString();
        hyperLinkUrl = in.readString();
        subject = in.readString();
        message = in.readString();
        publisher = in.readString();
        publishDate = in.readString();
        eventDateFrom = in.readString();
        eventDateTo = in.readString();
        // The flags come back as one array. Indexes 0 to 5 follow the order of the array built in
        // writeToParcel, e.g. flags[1] is isReleaseAsNews.
        boolean[] flags = in.createBooleanArray();
        isReleaseAsEvents = flags[0];
        isReleaseAsNews = flags[1];
        isReleaseAsTutorials = flags[2];
        isReleaseAsShowcase = flags[3];
        isReleaseInSideMenu = flags[4];
        isReleaseInFullScreen = flags[5];
        releaseInSelectors = in.createLongArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeString(adId);
        dest.writeString(thumbnailBlobKey);
        dest.writeString(pictureBlobKey);
        // writeStringArray and createStringArray also carry a null array, so pictureBlobKeys may
        // come back null.
        dest.writeStringArray(pictureBlobKeys);
        dest.writeString(videoLinkUrl);
        dest.writeString(hyperLinkUrl);
        dest.writeString(subject);
        dest.writeString(message);
        dest.writeString(publisher);
        dest.writeString(publishDate);
        dest.writeString(eventDateFrom);
        dest.writeString(eventDateTo);
        // The six flags are packed into one array in this order, and the Parcel constructor
        // unpacks them by index.
        dest.writeBooleanArray(new boolean[]{isReleaseAsEvents, isReleaseAsNews, isReleaseAsTutorials,
                isReleaseAsShowcase, isReleaseInSideMenu, isReleaseInFullScreen});
        dest.writeLongArray(releaseInSelectors);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild items from a Parcel, either one at a
     * time or as an array.
     */
    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
