package com.zentetix.miacore.core;

/**
 * BookingHistoryListViewController: the same list of the user's bookings as
 * BookingHistoryListActivity, reached under the history controller's name.
 */
public class BookingUserHistoryListActivity extends BookingHistoryListActivity {
}
