/*
 * A plain mutable holder that the app fills in before passing it to buildTemplateView. Its groups
 * cover the view, the title, the card and icon, then the button.
 */
package com.ixtavio.overseas.ad.api.template

import android.util.TypedValue

/**
 * How the app wants a template ad's view to look. Int.MAX_VALUE (Float.MAX_VALUE for sizes) leaves
 * an attribute to the layout.
 */
class TemplateAdViewAttributes {
    /** 4: the ad shows on the lock screen, so clicks unlock first. */
    var scene: Int = 0
    var isAutoRemoveAdViewWhenDestroy: Boolean = true
    /**
     * Colors use Int.MAX_VALUE as the unset mark, so the ARGB value 0x7FFFFFFF always reads as
     * unset.
     */
    var backgroundColor: Int = Int.MAX_VALUE
    var closeButtonTintColor: Int = Int.MAX_VALUE
    var bannerAspectRatioWidth: Int = Int.MAX_VALUE

    var titleTextLines: Int = Int.MAX_VALUE
    var titleTextMinLines: Int = Int.MAX_VALUE
    var titleTextMaxLines: Int = Int.MAX_VALUE
    var titleTextColor: Int = Int.MAX_VALUE
    var titleTextSize: Float = Float.MAX_VALUE
    /**
     * Unit for titleTextSize as a TypedValue.COMPLEX_UNIT_* constant; with the default SP, a size
     * of 14f means 14sp.
     */
    var titleTextSizeUnit: Int = TypedValue.COMPLEX_UNIT_SP
    var titleMarginTop: Int = Int.MAX_VALUE
    var titleTextGravity: Int = Int.MAX_VALUE
    var titleWidth: Int = Int.MAX_VALUE
    var titleHeight: Int = Int.MAX_VALUE
    var titleLineHeight: Int = Int.MAX_VALUE

    var adCardWidth: Int = Int.MAX_VALUE
    var adCardHeight: Int = Int.MAX_VALUE
    var adCardGravity: Int = Int.MAX_VALUE
    var iconSize: Int = Int.MAX_VALUE
    var iconRadius: Int = Int.MAX_VALUE

    var buttonMarginTop: Int = Int.MAX_VALUE
    var buttonWidth: Int = Int.MAX_VALUE
    var buttonHeight: Int = Int.MAX_VALUE
    var buttonTextSize: Float = Float.MAX_VALUE
    /**
     * Unit for buttonTextSize, SP by default like the title's.
     */
    var buttonTextSizeUnit: Int = TypedValue.COMPLEX_UNIT_SP
    var buttonIconTextSize: Float = Float.MAX_VALUE
    var buttonCardViewWidth: Int = Int.MAX_VALUE
    var buttonCardViewHeight: Int = Int.MAX_VALUE
    var buttonRadius: Int = Int.MAX_VALUE
    var buttonBackgroundColor: Int = Int.MAX_VALUE
    var buttonBackgroundSecondColor: Int = Int.MAX_VALUE
    var buttonBackgroundColorNormal: Int = Int.MAX_VALUE
    var buttonBackgroundColorFinish: Int = Int.MAX_VALUE
    var buttonTextColor: Int = Int.MAX_VALUE
    var buttonTextCoverColor: Int = Int.MAX_VALUE
    var buttonTextColorNormal: Int = Int.MAX_VALUE
    var buttonTextColorFinish: Int = Int.MAX_VALUE
}
