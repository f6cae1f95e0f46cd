package com.zentetix.miacore.core.pulltorefreshold;

public class PullToRefreshBase extends android.widget.LinearLayout
{
}
