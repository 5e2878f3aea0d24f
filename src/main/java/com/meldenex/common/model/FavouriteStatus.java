/*
 * Two-valued flag for a selector's favourite mark.
 */
package com.meldenex.common.model;

/**
 * Whether the user marked a selector as a favourite.
 */
public enum FavouriteStatus {
    YES,
    NO
}
