/*
 * Tags each stored download with the kind of object that owns it.
 */
package com.meldenex.common.enums;

/**
 * What a stored download belongs to: a car's files or a selector's files.
 */
public enum FileDownloadType {
    Car,
    Selector
}
