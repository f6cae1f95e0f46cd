package com.zentetix.miacore.core.pulltorefreshold;

public class PullToRefreshListView extends PullToRefreshBase
{
}
