/*
 * Plain holder stored in the iap_status and iap_change_time columns.
 */
package com.meldenex.common.model;

/**
 * The state of an in-app purchase and when it last changed, in epoch milliseconds (0: never).
 */
public class PurchaseData {
    public int status;
    public long changeDateTime;
}
