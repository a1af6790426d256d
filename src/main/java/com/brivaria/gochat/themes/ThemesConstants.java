package com.brivaria.gochat.themes;

/**
 * Ids for theme packs and themes.
 */
public class ThemesConstants {

    /**
     * List of theme packs available
     */
    public static final int SEASONS_PACK = 100;
    public static final int PINK_PACK = 101;
    
    /**
     * List of themes. Themes of a pack have an id
     * of the form packId*100+y, where y is not 0
     */
    
    //Yahoo and facebook themes...
    public static final int YAHOO_THEME = 1;
    public static final int FACEBOOK_THEME = 2;
    
    /**
     * Standalone ids stay below 10000, so they can't collide with pack theme ids, which start at
     * 10001.
     */
    public static final int ANDROID_THEME = 400;
    public static final int ANDROID_DEVIL_THEME = 401;
    public static final int ANDROID_ANGEL_THEME = 402;
    public static final int XMAS_THEME = 403;
    public static final int BLACK_STYLISH_THEME = 404;
    public static final int SAN_VALENTIN_THEME = 405;
    
    //Seasons pack
    public static final int WINTER_THEME = (SEASONS_PACK * 100 + 1);
    public static final int SPRING_THEME = (SEASONS_PACK * 100 + 2);
    public static final int SUMMER_THEME = (SEASONS_PACK * 100 + 3);
    public static final int AUTUMN_THEME = (SEASONS_PACK * 100 + 4);
    
    //Pink pack
    public static final int PINK_BLACK_THEME = (PINK_PACK * 100 + 1);
    public static final int PINK_WHITE_THEME = (PINK_PACK * 100 + 2);
    public static final int PINK_GRADIENT_THEME = (PINK_PACK * 100 + 3);
    public static final int FUCSIA_GRADIENT_THEME = (PINK_PACK * 100 + 4);
}
