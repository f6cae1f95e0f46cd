package com.zentetix.miacore.core;

public class TabIndicatorView extends android.view.View
{
}
