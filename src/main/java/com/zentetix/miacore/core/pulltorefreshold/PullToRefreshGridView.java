package com.zentetix.miacore.core.pulltorefreshold;

public class PullToRefreshGridView extends PullToRefreshBase
{
}
