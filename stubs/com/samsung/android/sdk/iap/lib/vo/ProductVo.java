// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.vo;

import java.util.Locale;

public class ProductVo {
    private final String itemId, name, description, type;
    private final double price;
    private final boolean consumable;

    /** type: "item" or "subscription". */
    public ProductVo(String itemId, String name, String description, double price, String type, boolean consumable) {
        this.itemId = itemId;
        this.name = name;
        this.description = description;
        this.price = price;
        this.type = type;
        this.consumable = consumable;
    }

    ProductVo(ProductVo product) {
        this(product.itemId, product.name, product.description, product.price, product.type, product.consumable);
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return name;
    }

    public String getItemDesc() {
        return description;
    }

    public Double getItemPrice() {
        return price;
    }

    public String getItemPriceString() {
        // Always US dollars, so 0.99 gives $0.99; the Samsung SDK returns the store's own price
        // text in the buyer's currency.
        return String.format(Locale.US, "$%.2f", price);
    }

    public String getType() {
        return type;
    }

    public Boolean getIsConsumable() {
        return consumable;
    }
}
