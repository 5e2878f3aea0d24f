/*
 * Plain holder of one light's diffuse and specular colour and of its specular exponent.
 */
package com.meldenex.common.model;

/**
 * A scene light of a foil; colour channels run from 0 to 1.
 */
public class LightData {
    public int name;
    public float diffuseRed;
    public float diffuseGreen;
    public float diffuseBlue;
    public float specularRed;
    public float specularGreen;
    public float specularBlue;
    public float specularExponent;
}
