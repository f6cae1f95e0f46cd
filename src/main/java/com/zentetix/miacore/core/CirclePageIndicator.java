package com.zentetix.miacore.core;

public class CirclePageIndicator extends android.view.View
{
}
