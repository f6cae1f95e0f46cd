package com.zentetix.miacore.core;

public class TitlePageIndicator extends android.view.View
{
}
