/*
 * Maps each HashType ordinal to a switch case number, so a switch on the enum can branch by index.
 */
package com.payu.onepayujssdk.utils;

import com.payu.onepayujssdk.enums.HashType;

public abstract class HashTypeSwitchMap {

    public static final int[] $SwitchMap$com$payu$onepayujssdk$enums$HashType;

    static {
        int[] map = new int[HashType.values().length];
        // Only CARD gets case 1; every other ordinal stays 0 and matches no case.
        map[HashType.CARD.ordinal()] = 1;
        $SwitchMap$com$payu$onepayujssdk$enums$HashType = map;
    }

}
