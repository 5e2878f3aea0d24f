/*
 * Map marker for a company, built from a Company by from() and handed to the clustering library
 * through getPosition, getTitle and getSnippet. The list fields can also be flattened to
 * comma-joined strings and restored from them, and identity rests on id alone, with equals and
 * hashCode agreeing.
 */
package com.meldenex.common.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.meldenex.common.model.v2.Company;
import com.meldenex.common.model.v2.Media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MarkerItem implements ClusterItem {
    /**
     * Shared by the joining getters and splitting setters, so an entry containing a comma comes
     * back as several entries after a round trip.
     */
    private static final String DELIMITER = ",";

    public long id;
    public String name;
    public String address;
    public String email;
    public String phone;
    public String web;
    public double lng;
    public double lat;
    public boolean isPremium;
    public List<String> certifications = new ArrayList<>();
    public List<String> services = new ArrayList<>();
    public List<String> photos = new ArrayList<>();

    /**
     * Copies the company's fields one to one; photos keeps only each media item's URL, in the same
     * order.
     */
    public static MarkerItem from(final Company company) {
        final MarkerItem item = new MarkerItem();
        item.id = company.getId();
        item.name = company.getName();
        item.address = company.getAddress();
        item.email = company.getEmail();
        item.phone = company.getPhone();
        item.isPremium = company.isPremium();
        item.web = company.getWebLink();
        item.lat = company.getLat();
        item.lng = company.getLng();
        item.certifications = company.getCertificates();
        item.services = company.getServices();
        item.photos = company.getMedia().stream().map(Media::getUrl).collect(Collectors.toList());
        return item;
    }

    public String getServicesString() {
        return TextUtils.join(DELIMITER, services);
    }

    /**
     * Replaces the contents in place: "a,b" gives [a, b], an empty string gives one empty entry,
     * and trailing empty entries are dropped, so "a,," gives [a]. str must not be null. The same
     * rules hold for setCertifications and setPhotos.
     */
    public void setServices(final String str) {
        services.clear();
        services.addAll(Arrays.asList(str.split(DELIMITER)));
    }

    public String getCertificationsString() {
        return TextUtils.join(DELIMITER, certifications);
    }

    public void setCertifications(final String str) {
        certifications.clear();
        certifications.addAll(Arrays.asList(str.split(DELIMITER)));
    }

    public String getPhotoString() {
        return TextUtils.join(DELIMITER, photos);
    }

    public void setPhotos(final String str) {
        photos.clear();
        photos.addAll(Arrays.asList(str.split(DELIMITER)));
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarkerItem && ((MarkerItem) o).id == id;
    }

    /**
     * Hashing the same id that equals compares keeps markers usable as keys in hash sets and maps.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
