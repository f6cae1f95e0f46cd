package com.zentetix.miacore.widgets;

public class MIAExpandableTextView extends android.widget.LinearLayout
{
}
