/*
 * Plain data holder for one award category or package. Gson fills the private fields by
 * reflection, and the class exposes only getters.
 */
package com.meldenex.common.model.v2;

import com.meldenex.common.api.model.responses.ResponseBase;

/**
 * An award category, or a package of categories, as the API sends it; read by Gson. Each is sold
 * as its own in-app product, sku.
 */
public class AwardsCategory extends ResponseBase {
    private long id;
    private String name;
    private String description;
    private String sku;
    /**
     * With Gson's default naming, the JSON key must be isPackage exactly.
     */
    private boolean isPackage;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSku() {
        return sku;
    }

    public boolean isPackage() {
        return isPackage;
    }
}
