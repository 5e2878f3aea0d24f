/*
 * Tells apart the two sizes stored for each car gallery picture.
 */
package com.meldenex.common.enums;

/**
 * The kinds of gallery image a car has; a small thumbnail and the big image share a sort value.
 */
public enum CarBlobType {
    SMALL_THUMBNAIL,
    BIG_THUMBNAIL
}
