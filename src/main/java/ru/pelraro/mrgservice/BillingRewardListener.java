package ru.pelraro.mrgservice;

/**
 * Слушатель награды за покупку (MRGSBilling.loadRewardedSku)
 */
public interface BillingRewardListener {
}
