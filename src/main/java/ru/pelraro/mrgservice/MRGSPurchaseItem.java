/*
 * A plain mutable record of one product or purchase, filled in and read by billing code and its
 * delegate.
 */
package ru.pelraro.mrgservice;

public class MRGSPurchaseItem {
    public String sku;
    // "cons" или "subs"
    public String type;
    public String title;
    public String description;
    public String price;
    public String priceMicros;
    public String developerPayload;
    public String transactionId;
}
