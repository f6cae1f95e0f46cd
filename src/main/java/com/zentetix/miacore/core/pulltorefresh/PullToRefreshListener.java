package com.zentetix.miacore.core.pulltorefresh;

public class PullToRefreshListener 
{
}
