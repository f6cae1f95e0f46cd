package com.zentetix.miacore.core;

/**
 * VoucherPaymentDetailController: the purchasable voucher picked in PurchageablesListActivity,
 * which sends it as "itemMap" (with "products", "payment_methods" and the payment "task").
 * VoucherDetailActivity already renders an "itemMap" at once, with its ready-made
 * "symboled_currency" price, so this screen is that detail.
 */
public class VoucherPaymentDetailActivity extends VoucherDetailActivity {
}
