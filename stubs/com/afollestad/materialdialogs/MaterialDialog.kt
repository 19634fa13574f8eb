// Stand-in for MaterialDialogs 0.9 (its support-library deps are not served): MaterialDialog.Builder
// on AppCompat's AlertDialog with the members the app calls (title, content, buttons and their
// callbacks, colours, custom view, input, progress).
package com.afollestad.materialdialogs

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

enum class DialogAction { POSITIVE, NEUTRAL, NEGATIVE }

enum class GravityEnum(val gravityInt: Int) {
    START(android.view.Gravity.START), CENTER(android.view.Gravity.CENTER), END(android.view.Gravity.END)
}

class MaterialDialog(private val builder: Builder) : AlertDialog(builder.context) {

    fun interface SingleButtonCallback { fun onClick(dialog: MaterialDialog, which: DialogAction) }

    fun interface InputCallback { fun onInput(dialog: MaterialDialog, input: CharSequence) }

    /** The custom view given to the builder, inflated; null without one. */
    var customView: View? = null
        private set
    private var progressBar: ProgressBar? = null
    private var inputEditText: EditText? = null

    /** The dialog's root view, which holds the custom view. */
    val view: View get() = window!!.decorView

    private val buttons = listOf(
        Triple(BUTTON_POSITIVE, DialogAction.POSITIVE, builder.positiveColor),
        Triple(BUTTON_NEUTRAL, DialogAction.NEUTRAL, null),
        Triple(BUTTON_NEGATIVE, DialogAction.NEGATIVE, builder.negativeColor)
    )

    init {
        builder.title?.let { setTitle(it) }
        builder.content?.let { setMessage(it) }
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16) }
        builder.customViewRes?.let { res ->
            val inflated = LayoutInflater.from(context).inflate(res, body, false)
            customView = inflated
            body.addView(if (builder.wrapInScrollView) ScrollView(context).apply { addView(inflated) } else inflated)
        }
        if (builder.showProgress) {
            val horizontal = !builder.indeterminate || builder.horizontalProgress
            progressBar = ProgressBar(context, null, if (horizontal) android.R.attr.progressBarStyleHorizontal else android.R.attr.progressBarStyle).apply {
                isIndeterminate = builder.indeterminate
                max = builder.progressMax
                builder.widgetColor?.let { indeterminateTintList = ColorStateList.valueOf(it); progressTintList = ColorStateList.valueOf(it) }
            }
            body.addView(progressBar)
        }
        if (builder.inputCallback != null) {
            inputEditText = EditText(context).apply {
                id = android.R.id.input
                hint = builder.inputHint
                setText(builder.inputPrefill)
                builder.inputType?.let { inputType = it }
                builder.widgetColor?.let { backgroundTintList = ColorStateList.valueOf(it) }
            }
            body.addView(inputEditText)
        }
        if (body.childCount > 0) setView(body)
        val noClick: DialogInterface.OnClickListener? = null
        builder.positiveText?.let { setButton(BUTTON_POSITIVE, it, noClick) }
        builder.neutralText?.let { setButton(BUTTON_NEUTRAL, it, noClick) }
        builder.negativeText?.let { setButton(BUTTON_NEGATIVE, it, noClick) }
        setCancelable(builder.cancelable)
        builder.canceledOnTouchOutside?.let { setCanceledOnTouchOutside(it) }
    }

    override fun onStart() {
        super.onStart()
        builder.backgroundColor?.let { window?.setBackgroundDrawable(ColorDrawable(it)) }
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.apply {
            builder.titleColor?.let { setTextColor(it) }
            builder.titleGravity?.let { gravity = it.gravityInt }
        }
        builder.contentColor?.let { findViewById<TextView>(android.R.id.message)?.setTextColor(it) }
        for ((which, action, color) in buttons) {
            val button = getButton(which) ?: continue
            color?.let { button.setTextColor(it) }
            builder.buttonsGravity?.let { (button.parent as? LinearLayout)?.gravity = it.gravityInt }
            button.setOnClickListener {
                if (action == DialogAction.POSITIVE) inputEditText?.let { builder.inputCallback?.onInput(this, it.text) }
                builder.callbacks[action]?.onClick(this, action)
                if (builder.autoDismiss) dismiss()
            }
        }
        inputEditText?.let { input ->
            val positive = getButton(BUTTON_POSITIVE)
            val update = { positive?.isEnabled = builder.inputAllowEmpty || input.text.isNotEmpty() }
            update()
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { update() }
            })
        }
    }

    fun incrementProgress(by: Int) {
        progressBar?.incrementProgressBy(by)
    }

    class Builder(val context: Context) {
        internal var title: CharSequence? = null
        internal var titleColor: Int? = null
        internal var titleGravity: GravityEnum? = null
        internal var content: CharSequence? = null
        internal var contentColor: Int? = null
        internal var backgroundColor: Int? = null
        internal var positiveText: CharSequence? = null
        internal var neutralText: CharSequence? = null
        internal var negativeText: CharSequence? = null
        internal var positiveColor: Int? = null
        internal var negativeColor: Int? = null
        internal var widgetColor: Int? = null
        internal var buttonsGravity: GravityEnum? = null
        internal val callbacks = mutableMapOf<DialogAction, SingleButtonCallback>()
        internal var customViewRes: Int? = null
        internal var wrapInScrollView = false
        internal var showProgress = false
        internal var indeterminate = false
        internal var horizontalProgress = false
        internal var progressMax = 0
        internal var inputHint: CharSequence? = null
        internal var inputPrefill: CharSequence? = null
        internal var inputAllowEmpty = true
        internal var inputType: Int? = null
        internal var inputCallback: InputCallback? = null
        internal var cancelable = true
        internal var canceledOnTouchOutside: Boolean? = null
        internal var autoDismiss = true

        private fun color(res: Int) = ContextCompat.getColor(context, res)

        fun title(titleRes: Int) = apply { title = context.getText(titleRes) }
        fun title(title: CharSequence) = apply { this.title = title }
        fun titleColorRes(colorRes: Int) = apply { titleColor = color(colorRes) }
        fun titleGravity(gravity: GravityEnum) = apply { titleGravity = gravity }
        fun content(contentRes: Int) = apply { content = context.getText(contentRes) }
        fun content(content: CharSequence) = apply { this.content = content }
        fun contentColor(color: Int) = apply { contentColor = color }
        fun contentColorRes(colorRes: Int) = apply { contentColor = color(colorRes) }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun backgroundColorRes(colorRes: Int) = apply { backgroundColor = color(colorRes) }
        fun positiveText(textRes: Int) = apply { positiveText = context.getText(textRes) }
        fun positiveText(text: CharSequence) = apply { positiveText = text }
        fun neutralText(textRes: Int) = apply { neutralText = context.getText(textRes) }
        fun neutralText(text: CharSequence) = apply { neutralText = text }
        fun negativeText(textRes: Int) = apply { negativeText = context.getText(textRes) }
        fun negativeText(text: CharSequence) = apply { negativeText = text }
        fun positiveColor(color: Int) = apply { positiveColor = color }
        fun positiveColorRes(colorRes: Int) = apply { positiveColor = color(colorRes) }
        fun negativeColor(color: Int) = apply { negativeColor = color }
        fun negativeColorRes(colorRes: Int) = apply { negativeColor = color(colorRes) }
        fun widgetColor(color: Int) = apply { widgetColor = color }
        fun buttonsGravity(gravity: GravityEnum) = apply { buttonsGravity = gravity }
        fun onPositive(callback: SingleButtonCallback) = apply { callbacks[DialogAction.POSITIVE] = callback }
        fun onNeutral(callback: SingleButtonCallback) = apply { callbacks[DialogAction.NEUTRAL] = callback }
        fun onNegative(callback: SingleButtonCallback) = apply { callbacks[DialogAction.NEGATIVE] = callback }
        /**
         * This stub accepts a custom view alongside content() and shows both, unlike
         * MaterialDialogs, whose builder throws IllegalStateException when customView() is called
         * after content has been set.
         */
        fun customView(layoutRes: Int, wrapInScrollView: Boolean) = apply { customViewRes = layoutRes; this.wrapInScrollView = wrapInScrollView }
        fun progress(indeterminate: Boolean, max: Int) = apply { showProgress = true; this.indeterminate = indeterminate; progressMax = max }
        fun progressIndeterminateStyle(horizontal: Boolean) = apply { horizontalProgress = horizontal }
        fun inputType(type: Int) = apply { inputType = type }
        fun input(hint: CharSequence?, prefill: CharSequence?, allowEmptyInput: Boolean, callback: InputCallback) = apply {
            inputHint = hint; inputPrefill = prefill; inputAllowEmpty = allowEmptyInput; inputCallback = callback
            if (positiveText == null) positiveText = context.getText(android.R.string.ok)
        }
        fun cancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun canceledOnTouchOutside(canceledOnTouchOutside: Boolean) = apply { this.canceledOnTouchOutside = canceledOnTouchOutside }
        fun autoDismiss(dismiss: Boolean) = apply { autoDismiss = dismiss }

        fun build() = MaterialDialog(this)
        fun show() = build().also { it.show() }
    }
}
