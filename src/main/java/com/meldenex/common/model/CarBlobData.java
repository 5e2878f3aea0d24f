/*
 * Holds one immutable row of a car's gallery: its blob type, its blob key and its sort position.
 */
package com.meldenex.common.model;

import com.meldenex.common.enums.CarBlobType;

/**
 * One gallery image of a car; a small thumbnail and its big image share the sort value.
 */
public class CarBlobData {
    private final CarBlobType type;
    private final String blobKey;
    /**
     * Stored in the car_blob sort column. CarDao loads a car's images in ascending sort.
     */
    private final int sort;

    public CarBlobData(CarBlobType type, String blobKey, int sort) {
        this.type = type;
        this.blobKey = blobKey;
        this.sort = sort;
    }

    public CarBlobType getType() {
        return type;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public int getSort() {
        return sort;
    }
}
