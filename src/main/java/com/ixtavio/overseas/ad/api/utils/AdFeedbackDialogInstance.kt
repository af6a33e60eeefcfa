/*
 * Holds the shown feedback dialog in a single field, which the dialog's dismiss listener clears.
 */
package com.ixtavio.overseas.ad.api.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.ixtavio.overseas.ad.api.template.TemplateAdViewAttributes
import com.ixtavio.overseas.ad.cmn.base.R

object AdFeedbackDialogInstance {
    private var dialog: Dialog? = null

    /** Shows the close reasons; a chosen one answers its index. Only one such dialog shows at a time. */
    @JvmStatic
    fun showAdFeedbackDialog(context: Context, callback: (reason: Int) -> Unit, attributes: TemplateAdViewAttributes?) {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.ad_feedback_title)
            .setItems(R.array.ad_feedback_reasons) { _, which -> callback(which) }
            .setOnDismissListener { dialog = null }
            .show()
    }
}
