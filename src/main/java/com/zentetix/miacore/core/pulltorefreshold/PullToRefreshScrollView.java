package com.zentetix.miacore.core.pulltorefreshold;

public class PullToRefreshScrollView extends PullToRefreshBase
{
}
