/*
 * Data holder for a purchasable car entry: naming and year fields, blob keys for the icon, model
 * and brand logo, an in-memory icon bitmap, and string-keyed about and how-to maps; the blob list
 * and both maps start empty rather than null.
 */
package com.meldenex.common.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Car extends PurchasableItem {
    public long id;
    public String defaultLanguage;
    public String brandName;
    public String carSeries;
    public String year;
    public String flags;
    public String iconBlobKey;
    public int length;
    public String modelBlobKey;
    public String downloadServerId;
    public boolean favourited;
    public Bitmap icon;
    public  boolean isFavourite;
    public String brandLogoBlobKey;
    public List<CarBlobData> blobData = new ArrayList<>();
    public int tag;
    public String aboutLocalized;
    public Map<String, String> about = new HashMap<>();
    public String howToLocalized;
    public Map<String, String> howTo = new HashMap<>();

    /**
     * Two cars are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Car && ((Car) o).id == id;
    }
}
