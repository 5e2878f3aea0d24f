/*
 * Plain holder of a distributor's id and name, stored as one distributor row.
 */
package com.meldenex.common.model;

/**
 * A distributor the account belongs to, as the account reply lists it.
 */
public class DistributorData {
    public long id;
    public String name;
}
