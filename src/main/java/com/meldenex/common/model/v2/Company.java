/*
 * Holds a company's profile as private fields: identity, postal address parts, coordinates,
 * contact details, premium flag, web and social links, certificates, services and media items. The
 * class declares no setters, and getAddress is its only derived value.
 */
package com.meldenex.common.model.v2;

import android.text.TextUtils;

import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.List;

public class Company extends ResponseBase {
    private long id;
    private String name;
    private String street;
    private String streetNo;
    private String zipCode;
    private String city;
    private String country;
    private String registrationNo;
    private double lat;
    private double lng;
    private String email;
    private String phone;
    private boolean isPremium;
    private String webLink;
    private String fbLink;
    private String igLink;
    private List<String> certificates;
    private List<String> services;
    private List<Media> media;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNo() {
        return streetNo;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() { return country; }

    public String getRegistrationNo() {
        return registrationNo;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public String getWebLink() {
        return webLink;
    }

    public String getFbLink() {
        return fbLink;
    }

    public String getIgLink() {
        return igLink;
    }

    public List<String> getCertificates() {
        return certificates;
    }

    public List<String> getServices() {
        return services;
    }

    public List<Media> getMedia() {
        return media;
    }

    /**
     * The street is appended unconditionally, and each further part is added only when non-empty,
     * with its own separator. For example, Main St, 5, 1000, Springfield and Norway give "Main St
     * 5, 1000 Springfield, Norway"; without a zip code the result is "Main St 5 Springfield,
     * Norway". A null street appears as the text "null", because that is what StringBuilder
     * appends for a null string.
     */
    public String getAddress() {
        StringBuilder builder = new StringBuilder();
        builder.append(getStreet());

        if (!TextUtils.isEmpty(getStreetNo())) {
            builder.append(" ").append(getStreetNo());
        }

        if (!TextUtils.isEmpty(getZipCode())) {
            builder.append(", ").append(getZipCode());
        }

        if (!TextUtils.isEmpty(getCity())) {
            builder.append(" ").append(getCity());
        }

        if (!TextUtils.isEmpty(getCountry())) {
            builder.append(", ").append(getCountry());
        }

        return builder.toString();
    }
}
