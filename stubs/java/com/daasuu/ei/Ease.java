// Stand-in for EasingInterpolator's Ease (com.daasuu:EasingInterpolator, which ShineButton needs and
// which is not served here): the easing curves ShineButton asks for.
package com.daasuu.ei;

public enum Ease {
    /**
     * Only QUART_OUT exists, unlike the library's many curves.
     */
    QUART_OUT
}
