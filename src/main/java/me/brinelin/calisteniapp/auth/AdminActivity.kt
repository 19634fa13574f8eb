/*
 * Lets an operator authorize a user by email and date through the callable cloud function
 * "authorizeUserWithEmail". onCreate sets up the toolbar and the authorize button. A click reads
 * both text fields, stops if either is empty, shows a progress dialog and then calls the function
 * with a map of the two strings. The result arrives asynchronously in continueWith. There a
 * "status" string from the returned map picks which toast reports the outcome.
 */
package me.brinelin.calisteniapp.auth

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog

import com.google.firebase.functions.FirebaseFunctions

import me.brinelin.calisteniapp.R

import si.ViewIds

class AdminActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_admin)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<Button>(ViewIds.authorize_button).setOnClickListener {
            onAuthorizeClick()
        }
    }

    /**
     * The toolbar's up arrow acts like the back button, and returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun onAuthorizeClick() {

        // Get email and date data
        val date = findViewById<EditText>(ViewIds.date_edit_text).text.toString()
        val email = findViewById<EditText>(ViewIds.email_edit_text).text.toString()

        // Check empty fields
        val isValid = date.isNotEmpty() && email.isNotEmpty()
        // Only emptiness is checked, so any non-empty text, e.g. a date of "x", is passed on to
        // the cloud function unchanged.
        if (!isValid) {
            Toast.makeText(this, "Error empty fields!", Toast.LENGTH_LONG).show()
            return
        }

        // Set up the data for the cloud function
        val data = hashMapOf(
            "email" to email,
            "date" to date,
        )

        // Show progress dialog
        val progressDialog = MaterialDialog.Builder(this)
            .content("Authorizing user...")
            .progress(true, 0)
            .autoDismiss(false)
            .cancelable(false)
            .show()

        // Invoke "authorizeUserWithEmail" function
        FirebaseFunctions.getInstance()
            .getHttpsCallable("authorizeUserWithEmail")
            .call(data)
            .continueWith { task ->
                if (task.isSuccessful) {
                    progressDialog.dismiss()
                    // The result data is untyped, so a payload that is not a map, or has no string
                    // under "status", yields null and takes the unexpected-error branch.
                    val status = (task.result?.data as? Map<*, *>)?.get("status") as? String
                    if (status == "OK") {
                        Toast.makeText(
                            this,
                            "¡Fabuloso! Un pro más por aquí!",
                            Toast.LENGTH_LONG
                        ).show()
                        // Fields are cleared only on "OK", so after any other status the operator
                        // can resend the same values.
                        findViewById<EditText>(ViewIds.email_edit_text).text.clear()
                        findViewById<EditText>(ViewIds.date_edit_text).text.clear()
                    } else if (status == null) {
                        Toast.makeText(this, "Unexpected error, diseloh a marcos", Toast.LENGTH_LONG)
                            .show()
                    } else {
                        // For a non-OK status the message comes from the "error" key, and if that
                        // key is absent the toast reads "Error: null".
                        val errorMessage =
                            (task.result?.data as? Map<*, *>)?.get("error") as? String
                        Toast.makeText(this, "Error: $errorMessage", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // A failed call closes the dialog too, so the operator can send again.
                    progressDialog.dismiss()
                    Toast.makeText(this, "Unexpected error, diseloh a marcos", Toast.LENGTH_LONG).show()
                }
            }

    }

}
