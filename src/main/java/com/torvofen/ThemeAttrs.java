/*
 * Groups custom attribute ids into arrays of the shape obtainStyledAttributes takes; read that
 * way, a value's index is its position in its array, so reordering shifts the indexes.
 */
package com.torvofen;

public final class ThemeAttrs
{
    public static final int[] singleAttrIds = {R.attr.vertical };
    public static final int[] mainAttrIds = {R.attr.drawable, R.attr.drawableHeightRatio, R.attr.drawableWidthRatio, R.attr.heightFraction, R.attr.text, R.attr.textAlign, R.attr.textColor };
    public static final int[] firstPairAttrIds = {R.attr.iconOnlyWhenPressed, R.attr.scale };
    public static final int[] secondPairAttrIds = {R.attr.startAngle, R.attr.sweepAngle };
    public static final int[] lastAttrIds = {R.attr.volumeMode };
}
