/*
 * Plain store state shared by cars and selectors. DaoBase's putPurchasable and readPurchasable
 * write and read it column by column.
 */
package com.meldenex.common.model;

/**
 * What the store shows for a car or a selector: its price, size, versions and local state.
 * version_db is the version downloaded here, version_server the newest one on the server.
 */
public class PurchasableItem {
    public float price;
    public String price_txt;
    public long size;
    public long version;
    public long version_db;
    public long version_server;
    public boolean isNew;
    public boolean isDownloaded;
    public boolean isDeleting;
    public boolean isPurchased;
    /**
     * Starts as an empty PurchaseData, so readPurchasable can set its fields without a null check.
     */
    public PurchaseData iapProductData = new PurchaseData();
}
