package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * MIAGiftDetailViewController: a gifted voucher (status "3") shown as VoucherDetailActivity shows
 * any voucher, by its vcode. The voucher list sends the status; the PayPal page sends only the
 * vcode, so the gift status is given here when none came.
 */
public class GiftDetailActivity extends VoucherDetailActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate so the voucher screen sees the status. A status the
		// caller sent is kept.
		if (!getIntent().hasExtra("status")) getIntent().putExtra("status", "3");
		super.onCreate(savedInstanceState);
	}
}
