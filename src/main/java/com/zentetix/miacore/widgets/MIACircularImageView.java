package com.zentetix.miacore.widgets;

public class MIACircularImageView extends android.widget.ImageView
{
}
