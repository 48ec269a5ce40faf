/*
 * Holds fixed arrays of integer attribute resource ids under lettered group names for other code
 * to read; the only logic is static initialization of these constants.
 */
package dev.brinolor.in_app_review;

/** Attribute resource id arrays for the library's styleables. */
public final class R$styleable {

    public static final int[] attrIdsGroupA = {2130968612, 2130968614};
    public static final int[] attrIdsGroupB = {2130968628};
    public static final int[] attrIdsGroupC = {2130969224, 2130969250};
    /**
     * Groups D and H both include 16843173, so one id can belong to more than one group.
     */
    public static final int[] attrIdsGroupD = {16843173, 16843551, 16844359, 2130968626, 2130969070};
    public static final int[] attrIdsGroupE = {2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904};
    public static final int[] attrIdsGroupF = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968896, 2130968905, 2130968906,
            2130968907, 2130969394};
    public static final int[] attrIdsGroupG = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051};
    public static final int[] attrIdsGroupH = {16843173, 16844052};
    public static final int[] attrIdsGroupI = {2130969219, 2130969240, 2130969241};
    public static final int[] attrIdsGroupJ = {2130968747, 2130968892, 2130968893, 2130969269, 2130969270, 2130969271, 2130969272};
    /**
     * Group K repeats the last four ids of group J, after a different first id.
     */
    public static final int[] attrIdsGroupK = {2130969212, 2130969269, 2130969270, 2130969271, 2130969272};

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private R$styleable() {}
}
