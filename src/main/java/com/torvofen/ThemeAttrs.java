package com.torvofen;

/**
 * Arrays of attribute resource ids. They are public and their contents can be changed, so callers
 * must not write to them.
 */
public final class ThemeAttrs
{
    public static final int[] singleAttrIds = {2130968872 };
    public static final int[] mainAttrIds = {2130968753, 2130968754, 2130968755, 2130968801, 2130968904, 2130968905, 2130968917 };
    public static final int[] firstPairAttrIds = {2130968748, 2130968854 };
    public static final int[] secondPairAttrIds = {2130968882, 2130968895 };
    public static final int[] lastAttrIds = {2130968948 };
}
