/*
 * Holds three mutable float dimensions that Android can pass through a Parcel. The no-argument
 * constructor leaves all three at 0, and the setters change them one at a time.
 */
package com.meldenex.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The width, height and length of a model, in the unit its creator chose.
 */
public class Size3D implements Parcelable {
    private float width;
    private float height;
    private float length;

    public Size3D() {
    }

    public Size3D(float width, float height, float length) {
        this.width = width;
        this.height = height;
        this.length = length;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written as width, height, length, and createFromParcel reads them back in
        // that same order, so the two must always change together.
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Size3D> CREATOR = new Creator<Size3D>() {
        @Override
        public Size3D createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in width, height and
            // length in the order they were written.
            return new Size3D(in.readFloat(), in.readFloat(), in.readFloat());
        }

        @Override
        public Size3D[] newArray(int size) {
            return new Size3D[size];
        }
    };
}
