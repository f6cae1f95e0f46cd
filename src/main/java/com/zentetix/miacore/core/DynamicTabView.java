package com.zentetix.miacore.core;

public class DynamicTabView extends android.widget.LinearLayout
{
}
