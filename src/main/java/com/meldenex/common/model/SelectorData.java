/*
 * Data holder for a purchasable selector: branding, image and PDF blob keys, string-keyed
 * description maps, update dates and a custom row order; the maps and the row-order list start
 * empty rather than null. Equality uses id alone.
 */
package com.meldenex.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectorData extends PurchasableItem {
    public long id;
    public String selectorSeries;
    public String brandName;
    public String imageLogoFileName;
    public String imageLogoBlobKey;
    public String widthAvailable;
    public String defaultLanguage;
    public String language;
    public String flags;
    public String useHowTxt;
    public String descriptionMarketingTxt;
    public String descriptionTechnicalTxt;
    public String technicalDescriptionPDFBlobKey;
    public Map<String, String> technicalDescriptionPDFBlobKeyDict= new HashMap<>();

    public boolean isFavourited;

    public Map<String, String> seriesDescriptionDict= new HashMap<>();
    public String seriesDesc;
    public Map<String, String> descriptionMarketing= new HashMap<>();
    public Map<String, String> descriptionTechnical= new HashMap<>();
    public Map<String, String> useHow= new HashMap<>();

    public Date firstTimeAddedToDb;
    public Date lastFullUpdateDateTime;
    public Date lastUpdateDateTime;

    public String search;

    public long localizedIdDb;

public List<Integer> foilCardCustomRowsOrder= new ArrayList<>();

    /**
     * Joins brand and series with a space, a null field printing as null, then wraps every ® in
     * HTML superscript markup: "Brand® Series" becomes "Brand<sup><small>®</small></sup> Series".
     */
    public String getName() {
        return String.format("%1$s %2$s", brandName, selectorSeries).replace("®", "<sup><small>®</small></sup>");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectorData && ((SelectorData) o).id == id;
    }
}
