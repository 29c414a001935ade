/*
 * Language indexes 0 to 3, each also the position of that language's short code in languagesArray,
 * so ENGLISH maps to "en".
 */
package com.zenveza.gmanrainy.emuithemestore.enums;

public final class LanguageEnum {
    public final static int ENGLISH          = 0;
    public final static int CHINESE_SIMPL    = 1;
    public final static int RUSSIAN          = 2;
    public final static int ARABIC           = 3;

    public static final String[] languagesArray    = {"en", "zhs", "ru", "ar"};
}
