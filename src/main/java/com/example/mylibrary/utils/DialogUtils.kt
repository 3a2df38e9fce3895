package com.example.mylibrary.utils

import android.app.AlertDialog
import android.content.Context

object DialogUtils {

    /**
     * Shows a dialog with one button, which runs onClick and closes the dialog.
     */
    fun showAlertDialog(
        context: Context,
        title: String,
        text: String,
        buttonText: String,
        onClick: () -> Unit
    ) {
        // The builder stays cancelable, so back or an outside tap closes the dialog without
        // running onClick.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(buttonText) { _, _ -> onClick() }
            .show()
    }
}
