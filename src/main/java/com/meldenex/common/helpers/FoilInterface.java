/*
 * Three callbacks; two of them carry the position of the foil concerned.
 */
package com.meldenex.common.helpers;

/**
 * What a foil surface reports back to its screen: the foil that is now shown, a tap and a long
 * press on a foil.
 */
public interface FoilInterface {
    void foilWasSet(int position);

    void foilWasTapped();

    void foilLongPressed(int position);
}
