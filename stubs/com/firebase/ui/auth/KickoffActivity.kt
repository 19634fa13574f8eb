/*
 * The FirebaseUI Auth stand-in's sign-in screen: a name, an email and a button. Signing in makes
 * the account of that email the current FirebaseAuth user (a new account on first use) and
 * returns RESULT_OK with the IdpResponse; back returns RESULT_CANCELED with no response.
 */
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.firebase.auth.FirebaseAuth
import me.brinelin.calisteniapp.R

class KickoffActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(EXTRA_THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        val name = EditText(this).apply { id = R.id.name; hint = "Name"; inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME }
        val email = EditText(this).apply { id = R.id.email; hint = "Email"; inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val signIn = Button(this).apply { id = R.id.button_create; text = "Sign in" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(email)
            addView(signIn)
        })
        signIn.setOnClickListener {
            val nameText = name.text.toString().trim()
            val emailText = email.text.toString().trim()
            when {
                nameText.isEmpty() -> name.error = "Enter your name"
                !emailText.contains('@') -> email.error = "Enter a valid email address"
                else -> {
                    val isNewUser = FirebaseAuth.getInstance().signIn(nameText, emailText)
                    setResult(RESULT_OK, IdpResponse(isNewUser, emailText, null).toIntent())
                    finish()
                }
            }
        }
    }

    companion object {
        internal const val EXTRA_THEME = "extra_theme"
    }
}
