/*
 * Runs the settings screen. onCreate inflates the layout, wires each row to a handler, loads the
 * profile photo and fills in the version and account text. Most destructive actions take two
 * steps: a click handler builds a confirmation dialog whose confirm* callback opens a second,
 * loading dialog, does the work on a background thread or through a Firebase task, and dismisses
 * that dialog when the work reports back. A photo change flows from the picker to onImagePicked to
 * uploadCompressedImage, and the progressDialog field lets the upload listeners close the dialog
 * opened at the start. Logout and account deletion both end by rebuilding the task stack around
 * SignInActivity and finishing this screen.
 */
package me.brinelin.calisteniapp.social

import android.annotation.SuppressLint
import android.app.TaskStackBuilder
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import com.firebase.ui.auth.AuthUI

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.storage.FirebaseStorage

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution

import io.realm.Realm

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.auth.AdminActivity
import me.brinelin.calisteniapp.auth.SignInActivity
import me.brinelin.calisteniapp.billing.MySubscriptionActivity
import me.brinelin.calisteniapp.flutter.FullscreenFlutterActivity

import models.UserRole

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import repository.ChallengeRepository
import repository.ChallengeTimer
import repository.LocalDataManager

import si.ViewIds

import utils.Analytics
import utils.AppInfo
import utils.BuildType
import utils.FileUtils
import utils.Logger

class SettingsActivity : AppCompatActivity() {

    /**
     * Only onImagePicked writes this field, and the listeners in uploadCompressedImage read it, so
     * whichever listener fires can dismiss the dialog opened before the upload. Other classes can
     * read it but not replace it.
     */
    var progressDialog: MaterialDialog? = null
        private set

    /**
     * It is registered as a property initializer because registration must happen before the
     * activity starts. The callback passes the chosen content URI to onImagePicked, or null if the
     * user backs out.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(uri)
    }

    /**
     * This is the confirm callback of the reset-progress dialog, and neither incoming argument is
     * used. The dialog declared below is a new loading dialog, separate from the confirmation
     * dialog passed in.
     */
    private fun confirmResetProgress(
        dialog: MaterialDialog,
        action: DialogAction
    ) {
        val dialog = MaterialDialog.Builder(this)
            .content(R.string.loading)
            .progress(true, 0)
            .autoDismiss(false)
            .cancelable(false)
            .show()
        // The reset runs on a background thread, and use closes the instance from Realm.getDefaultInstance()
        // before the dismissal is posted.
        doAsync {
            Realm.getDefaultInstance().use {
                LocalDataManager.resetProgress(it)
            }
            // Dismissal is posted back to the main thread because views may only be touched there.
            uiThread {
                dialog.dismiss()
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun populateUserInfo() {
        // The account text falls back to an empty string when the user lookup or its email is
        // null.
        findViewById<TextView>(ViewIds.versionText).text = AppInfo.versionName()
        findViewById<TextView>(ViewIds.accountInfoText).text =
            FirebaseAuth.getInstance().currentUser?.email ?: ""
    }

    /**
     * Copies the picked URI to a file, compresses it with a 150 by 150 resolution constraint,
     * quality 70 and JPEG format, then sends it to usersDataUploaded/<uid of the
     * user>/profilePhoto.jpeg. That path is fixed per user, so every change targets the same
     * object. After that step succeeds, the URL it returns goes to ChallengeTimer.updateProfile.
     */
    private fun uploadCompressedImage(uri: Uri) {
        // Compressor.compress is a suspend call, so the work needs a coroutine. lifecycleScope
        // cancels it if the activity is destroyed.
        lifecycleScope.launch {
            // A picked file that cannot be read or decoded closes the dialog and reports the
            // failure, as a failed upload does.
            val compressedFile = try {
                val originalFile = FileUtils.fileFromUri(this@SettingsActivity, uri)
                Compressor.compress(this@SettingsActivity, originalFile) {
                    resolution(150, 150)
                    quality(70)
                    format(Bitmap.CompressFormat.JPEG)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                progressDialog?.dismiss()
                Toast.makeText(this@SettingsActivity, R.string.photo_change_failed, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // This shadows the picked uri, so the compressed file is what gets sent, not the
            // original.
            val uri = Uri.fromFile(compressedFile)
            val currentUser = FirebaseAuth.getInstance().currentUser
            // If there is no current user, the let block is skipped and nothing is sent.
            currentUser?.let { user ->
                val storageReference = FirebaseStorage.getInstance().reference
                    .child("usersDataUploaded")
                    .child(user.uid)
                    .child("profilePhoto.jpeg")
                val uploadTask = storageReference.putFile(uri)
                // The second task, from downloadUrl, starts only inside this success listener, so it
                // always follows a finished first task.
                uploadTask.addOnSuccessListener { taskSnapshot ->
                    val downloadUrlTask = storageReference.downloadUrl
                    downloadUrlTask.addOnFailureListener {
                        progressDialog?.dismiss()
                        Toast.makeText(this@SettingsActivity, R.string.photo_change_failed, Toast.LENGTH_SHORT).show()
                    }
                    downloadUrlTask.addOnSuccessListener { downloadUrl ->
                        progressDialog?.dismiss()
                        // The progress dialog is already gone here, so the image reload and the
                        // toast run only after updateProfile calls back.
                        ChallengeTimer.updateProfile(this@SettingsActivity, user.displayName, downloadUrl) {
                            loadProfileImage()
                            Toast.makeText(
                                this@SettingsActivity,
                                R.string.photo_change_success,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                }
                // This listener covers the first task, and the one above the second. Each
                // dismisses the shared dialog and reports the failure.
                uploadTask.addOnFailureListener {
                    progressDialog?.dismiss()
                    Toast.makeText(this@SettingsActivity, R.string.photo_change_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The loading dialog created here is passed to onDeleteAccountResult, the only place that
     * dismisses it or changes its title.
     */
    private fun deleteAccount() {
        val dialog = MaterialDialog.Builder(this)
            .content(R.string.loading)
            .progress(true, 0)
            .autoDismiss(false)
            .cancelable(false)
            .show()
        // Deletion goes through the callable named deleteMyAccount. continueWith passes the
        // finished task, whether it succeeded or failed, to onDeleteAccountResult and runs on the
        // main thread by default. The toasts and dialog changes rely on that.
        FirebaseFunctions.getInstance()
            .getHttpsCallable("deleteMyAccount")
            .call()
            .continueWith {
                onDeleteAccountResult(dialog, it)
            }
    }

    /**
     * There are three outcomes. A failed task dismisses the dialog and shows an error toast. A
     * successful task whose map has result equal to "SUCCESS" shows a toast and restarts at
     * sign-in. Any other successful payload dismisses the dialog and shows an error toast; for
     * example, {result=ERROR} or a missing key takes that path.
     */
    private fun onDeleteAccountResult(
        dialog: MaterialDialog,
        task: Task<HttpsCallableResult>
    ) {
        if (task.isSuccessful) {
            dialog.dismiss()
            // The as? casts turn a non-map payload, or a non-string "result" value, into null
            // instead of throwing, and null then fails the SUCCESS check.
            val result = task.result?.data as? Map<*, *>
            Logger.log("SettingsActivity", "$result")
            val res = result?.get("result") as? String
            if (res == "SUCCESS") {
                Toast.makeText(
                    this@SettingsActivity,
                    R.string.success,
                    Toast.LENGTH_LONG
                ).show()
                // Once deleted, navigate to the login page
                val intent = Intent(this@SettingsActivity, SignInActivity::class.java)
                // TaskStackBuilder starts SignInActivity as a fresh task, so back navigation
                // cannot return to the settings of a deleted account.
                TaskStackBuilder.create(this@SettingsActivity)
                    .addParentStack(SignInActivity::class.java)
                    .addNextIntent(intent)
                    .startActivities()
                finish()
            } else {
                Toast.makeText(
                    this,
                    "Unexpected error, please contact info@website.example",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            // A failed call closes the dialog too and shows the same error.
            dialog.dismiss()
            Toast.makeText(this, "Unexpected error, please contact info@website.example", Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("CheckResult")
    private fun onImagePicked(uri: Uri?) {
        // A null uri means the picker was cancelled, so the method returns before any dialog
        // opens.
        uri ?: return
        // The dialog is stored in the field, not a local, because the upload listeners dismiss it
        // later.
        progressDialog = MaterialDialog.Builder(this)
            .content(R.string.loading)
            .progress(true, 0)
            .show()
        uploadCompressedImage(uri)
    }

    private fun loadProfileImage() {
        // Setting resource 0 clears the current drawable, so the old photo is not left showing
        // while Picasso loads the new one.
        findViewById<CircleImageView>(ViewIds.profileImage).setImageResource(0)
        findViewById<CircleImageView>(ViewIds.profileImage).invalidate()
        Picasso
            .get()
            .load(FirebaseAuth.getInstance().currentUser?.photoUrl)
            .into(findViewById<CircleImageView>(ViewIds.profileImage))
    }

    /**
     * Every handler receives the clicked view and ignores it. The website row has both a click and
     * a long-click handler, and the guide row gets a long-click handler only in debug builds.
     */
    private fun setupClickListeners() {
        findViewById<LinearLayout>(ViewIds.changePhotoButton).setOnClickListener {
            pickImage(it)
        }
        findViewById<LinearLayout>(ViewIds.logoutButton).setOnClickListener {
            onLogoutClicked(it)
        }
        findViewById<LinearLayout>(ViewIds.deleteDataButton).setOnClickListener {
            onDeleteDataClicked(it)
        }
        findViewById<LinearLayout>(ViewIds.resetProgressButton).setOnClickListener {
            onResetProgressClicked(it)
        }
        findViewById<LinearLayout>(ViewIds.subscriptionButton).setOnClickListener {
            openSubscription(it)
        }
        findViewById<FrameLayout>(ViewIds.attributionsButton).setOnClickListener {
            openAttributions(it)
        }
        findViewById<FrameLayout>(ViewIds.privacyButton).setOnClickListener {
            openPrivacy(it)
        }
        findViewById<FrameLayout>(ViewIds.termsButton).setOnClickListener {
            openTerms(it)
        }
        findViewById<LinearLayout>(ViewIds.accountButton).setOnClickListener {
            openAccountPage(it)
        }
        findViewById<LinearLayout>(ViewIds.deleteAccountButton).setOnClickListener {
            onDeleteAccountClicked(it)
        }
        findViewById<LinearLayout>(ViewIds.manageAccountButton).setOnClickListener {
            openAccountSite(it)
        }
        findViewById<FrameLayout>(ViewIds.websiteButton).setOnClickListener {
            openHomePage(it)
        }
        // The handler returns true, which consumes the long press so no click follows it.
        findViewById<FrameLayout>(ViewIds.websiteButton).setOnLongClickListener { onAdminLongPress(it) }
        findViewById<FrameLayout>(ViewIds.guideButton).setOnClickListener {
            openGuide(it)
        }
        findViewById<FrameLayout>(ViewIds.changelogButton).setOnClickListener {
            openChangelog(it)
        }
        // The Flutter debug screen can be reached only when the environment reports
        // BuildType.DEBUG.
        if (AppInfo.environment().buildType() == BuildType.DEBUG) {
            findViewById<FrameLayout>(ViewIds.guideButton).setOnLongClickListener {
                openFlutterDebug(it)
            }
        }
    }

    private fun openSubscription(@Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(this, MySubscriptionActivity::class.java)
        startActivity(intent)
    }

    private fun openAttributions(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/atributions")))
    }

    private fun openPrivacy(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/privacy")))
    }

    private fun openTerms(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/terms")))
    }

    /**
     * Opens the same address as openAccountSite; the two are reached from different rows.
     */
    private fun openAccountPage(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/account")))
    }

    private fun onDeleteAccountClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The builder binds ::dismissDialog and ::confirmDeleteAccount as button callbacks, and
        // only the latter triggers the server call.
        MaterialDialog.Builder(this)
            .content(R.string.delete_account_disclaimer)
            .title(R.string.are_you_sure_int)
            .autoDismiss(false)
            .cancelable(false)
            .positiveText(R.string.delete_my_account)
            .negativeText(R.string.cancel)
            .positiveColorRes(R.color.material_red500)
            .onNegative(::dismissDialog)
            .onPositive(::confirmDeleteAccount)
            .show()
    }

    private fun dismissDialog(dialog: MaterialDialog, action: DialogAction) {
        dialog.dismiss()
    }

    /**
     * The confirmation is dismissed first, so deleteAccount's loading dialog does not stack on top
     * of it.
     */
    private fun confirmDeleteAccount(dialog: MaterialDialog, action: DialogAction) {
        dialog.dismiss()
        deleteAccount()
    }

    private fun openAccountSite(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/account")))
    }

    private fun openHomePage(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example")))
    }

    @SuppressLint("CheckResult")
    private fun pickImage(@Suppress("UNUSED_PARAMETER") view: View) {
        imagePicker.launch("image/*")
    }

    /**
     * Returns true at once, so the long press is consumed even though the role check finishes
     * later. The admin screen opens only for UserRole.ADMIN; for any other role nothing follows
     * the toast.
     */
    private fun onAdminLongPress(@Suppress("UNUSED_PARAMETER") view: View): Boolean {
        Toast.makeText(this, "Checking amdin role...", Toast.LENGTH_SHORT).show()
        ChallengeTimer.fetchRole {
            if (it == UserRole.ADMIN) {
                val intent = Intent(this, AdminActivity::class.java)
                startActivity(intent)
            }
        }
        return true
    }

    private fun openGuide(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/guide")))
    }

    private fun openChangelog(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/changelog")))
    }

    /**
     * Returns true so the long press on the guide row does not also trigger openGuide.
     */
    private fun openFlutterDebug(@Suppress("UNUSED_PARAMETER") view: View): Boolean {
        startActivity(FullscreenFlutterActivity.newIntent(this))
        return true
    }

    private fun onLogoutClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        Logger.log("SettingsActivity", "Log out requested by the user")
        MaterialDialog.Builder(this)
            .backgroundColor(ResourcesCompat.getColor(resources, R.color.surface, null))
            .title(getString(R.string.are_you_sure_int))
            .positiveText(R.string.yes)
            .negativeText(R.string.cancel)
            .onPositive(::confirmLogout)
            .show()
    }

    /**
     * The dialog built here goes to onLogoutComplete, which updates and dismisses it.
     * addOnCompleteListener fires on success or failure of the task from AuthUI.getInstance().signOut(this).
     */
    private fun confirmLogout(dialog: MaterialDialog, action: DialogAction) {
        val progressDialog = MaterialDialog.Builder(this)
            .content(R.string.loading)
            .progress(false, 100)
            .autoDismiss(false)
            .cancelable(false)
            .show()
        AuthUI.getInstance()
            .signOut(this)
            .addOnCompleteListener {
                onLogoutComplete(progressDialog, it)
            }
    }

    /**
     * authTask is never inspected, so these steps run even if sign-out failed. On the background
     * thread, the Realm sync finishes first, then the installations call runs, and only then does
     * the main thread dismiss the dialog and navigate.
     */
    private fun onLogoutComplete(dialog: MaterialDialog, authTask: Task<*>) {
        Analytics.onLogout(this@SettingsActivity)
        doAsync {
            Realm.getDefaultInstance().use { localRealm ->
                ChallengeRepository.syncAll(localRealm, this@SettingsActivity) { increase ->
                    uiThread {
                        // Each increase reported by syncAll is posted to the main thread before it
                        // reaches the dialog.
                        dialog.incrementProgress(increase)
                    }
                }
            }

            // An IOException from this call is printed and ignored, so logout still reaches the
            // sign-in screen. Other exception types are not caught here.
            try {
                FirebaseInstallations.getInstance().delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            uiThread {
                dialog.dismiss()
                val intent = Intent(this@SettingsActivity, SignInActivity::class.java)
                TaskStackBuilder.create(this@SettingsActivity)
                    .addParentStack(SignInActivity::class.java)
                    .addNextIntent(intent)
                    .startActivities()

                // Finishing the activity removes settings, so the rebuilt stack holds only
                // sign-in.
                finish()
            }
        }
    }

    private fun onDeleteDataClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        MaterialDialog.Builder(this)
            .backgroundColor(ResourcesCompat.getColor(resources, R.color.surface, null))
            .title(getString(R.string.are_you_sure_int))
            .content(R.string.this_can_not_be_undone)
            .positiveText(R.string.yes)
            .negativeText(R.string.cancel)
            .onPositive(::confirmDeleteData)
            .show()
    }

    private fun confirmDeleteData(
        dialog: MaterialDialog,
        action: DialogAction
    ) {
        // This is the same pattern as confirmResetProgress, except the background step calls
        // deleteData.
        val dialog = MaterialDialog.Builder(this)
            .content(R.string.loading)
            .progress(true, 0)
            .autoDismiss(false)
            .cancelable(false)
            .show()
        doAsync {
            Realm.getDefaultInstance().use { localRealm ->
                LocalDataManager.deleteData(localRealm)
            }
            uiThread {
                dialog.dismiss()
            }
        }
    }

    private fun onResetProgressClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        MaterialDialog.Builder(this)
            .backgroundColor(ResourcesCompat.getColor(resources, R.color.surface, null))
            .title(getString(R.string.are_you_sure_int))
            .content(R.string.this_can_not_be_undone)
            .positiveText(R.string.yes)
            .negativeText(R.string.cancel)
            .onPositive(::confirmResetProgress)
            .show()
    }

    /**
     * setContentView must come before the setup calls, because each of them looks up views in the
     * inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar()
        setupClickListeners()
        loadProfileImage()
        populateUserInfo()
    }

    /**
     * Up navigation acts like the back button instead of going to a declared parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
