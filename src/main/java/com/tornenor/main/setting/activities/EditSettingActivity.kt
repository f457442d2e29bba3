/*
 * Shows the profile passed in the intent, lets the user change nickname, introduction, birthday,
 * sex and avatar, and saves the changes. Every edit is written into userAccount and its TextView.
 * Nickname and introduction come back from child screens through onActivityResult, and birthday
 * and sex come from pickers. A picked image goes to CropImageActivity, and the cropped result
 * returns as a ClipResultEvent over EventBus and waits in pendingBitmap. Saving from the menu
 * first uploads any pending avatar and then sends the text fields. EventBus is registered in
 * initData and released in onDestroy.
 */
package com.tornenor.main.setting.activities

import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import cn.pedant.SweetAlert.SweetAlertDialog
import cn.pedant.SweetAlert.SweetProgressDialog

import com.baoyz.actionsheet.ActionSheet
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.login.LoginService
import com.tornenor.main.photo.activities.CropImageActivity
import com.tornenor.main.setting.services.SettingService

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import kotlinx.android.synthetic.main.activity_edit_setting.*

import rx.schedulers.Schedulers

import unnamed.ClipResultEvent
import unnamed.DialogUtils
import org.greenrobot.eventbus.EventBus
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import unnamed.ProfileUpdatedEvent
import unnamed.PrefKeys
import org.greenrobot.eventbus.Subscribe
import unnamed.UserAccount
import unnamed.UserSessionManager
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * 编辑信息
 */
class EditSettingActivity : BaseActivity() {
    /**
     * Returned by getLayoutId, so the base class can inflate this screen.
     */
    private val layoutId = R.layout.activity_edit_setting
    /**
     * The profile being edited, read from the intent extra. It stays null when the extra is
     * absent; then no click listeners are set and updateUserInfo sends nothing.
     */
    var userAccount: UserAccount? = null
        private set
    /**
     * A new dialog is built each time the birthday row is tapped, replacing the previous one.
     */
    private var datePicker: unnamed.DatePickerDialog? = null
    var progressDialog: SweetProgressDialog? = null
        private set
    /**
     * The cropped avatar that has not been uploaded yet. When it is non-null, saveSetting uploads
     * it before the text fields. It is cleared only after an upload gets a 201 reply with data.
     */
    private var pendingBitmap: Bitmap? = null

    override fun getLayoutId(): Int = layoutId

    /**
     * These codes let onActivityResult tell which child screen is answering.
     */
    private val requestNameCode = 1
    private val requestIntroductionCode = 2

    override fun initData() {
        // The check guards against a second registration if initData runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.str_setting_edit)
        toolbar.setNavigationIcon(R.mipmap.ic_back)
        // The fields are filled and click listeners set only when the extra holds a UserAccount.
        if (intent.hasExtra(PrefKeys.userInfo) && intent.getSerializableExtra(PrefKeys.userInfo) != null) {
            userAccount = intent.getSerializableExtra(PrefKeys.userInfo) as UserAccount
            name.text = userAccount?.nickname
            introduction.text = userAccount?.info?.introduction
                ?: getString(R.string.str_null)
            birthday.text = userAccount?.info?.birthday
            // Only sex 1 shows 男. Any other value, null included, shows 女.
            sex.text = if (userAccount?.info?.sex != null && userAccount?.info?.sex == 1) "男" else "女"
            val avatarUrl = userAccount?.avatar?.image
            // With no avatar URL, head_img keeps whatever image the layout gives it.
            if (!TextUtils.isEmpty(avatarUrl)) {
                Glide.with(this)
                    .load(avatarUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(head_img)
            }
            initClickListeners()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_setting_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // The save runs asynchronously, and the call still returns the superclass result.
            R.id.action_setting_edit -> saveSetting()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked. A back-out that returns no data, or an empty string, fails
        // the isEmpty test and leaves the field unchanged.
        when {
            requestCode == requestNameCode -> {
                val name = data?.getStringExtra("name")
                if (!TextUtils.isEmpty(name)) {
                    userAccount?.nickname = name
                    findViewById<TextView>(R.id.name).text = name
                }
            }
            requestCode == requestIntroductionCode -> {
                val introduction = data?.getStringExtra("introduction")
                if (!TextUtils.isEmpty(introduction)) {
                    userAccount?.info?.introduction = introduction
                    findViewById<TextView>(R.id.introduction).text = introduction
                }
            }
            // The picked image is not cropped here. CropImageActivity is started without a result
            // code, and the crop arrives later in onEvent as a ClipResultEvent.
            requestCode == imageRequestCode -> {
                val fileUri = data?.data
                if (fileUri != null) {
                    val intent = Intent(this, CropImageActivity::class.java)
                    intent.putExtra(PrefKeys.type, PrefKeys.avatar)
                    intent.putExtra(PrefKeys.uri, fileUri.toString())
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Ignores crops of any type other than avatar. A crop is shown at once but stays only in
     * pendingBitmap until saveSetting uploads it.
     */
    @Subscribe
    fun onEvent(clipped: ClipResultEvent) {
        if (clipped.bitmap != null && clipped.type == PrefKeys.avatar) {
            pendingBitmap = clipped.bitmap
            Glide.with(this)
                .load(pendingBitmap)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(head_img)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    private fun initClickListeners() {
        // The back arrow asks before leaving. Confirming closes the screen without saving, and
        // cancelling only dismisses the dialog.
        toolbar.setNavigationOnClickListener {
            val alertDialog = SweetAlertDialog(this@EditSettingActivity)
            alertDialog.setCanceledOnTouchOutside(true)
            alertDialog.setTitleText(resources.getString(R.string.str_give_up_modify))
                .setCancelText(resources.getString(R.string.str_continue_edit))
                .setCancelClickListener {
                    alertDialog.dismiss()
                }.setConfirmText(resources.getString(R.string.str_give_up)).setConfirmClickListener {
                    alertDialog.dismiss()
                    finish()
                }.show()
        }
        name_layout.setOnClickListener {
            val intent = Intent(this@EditSettingActivity, SetNameActivity::class.java)
            // The name screen is seeded from the session's user name, not from the text currently
            // shown.
            intent.putExtra(PrefKeys.name, UserSessionManager.getUserName())
            startActivityForResult(intent, requestNameCode)
        }
        introduction_layout.setOnClickListener {
            val intent = Intent(this@EditSettingActivity, SetIntroductionActivity::class.java)
            // The introduction screen gets the text shown now, which may be the str_null
            // placeholder.
            intent.putExtra(PrefKeys.introduction, findViewById<TextView>(R.id.introduction).text)
            startActivityForResult(intent, requestIntroductionCode)
        }
        birthday_layout.setOnClickListener { showBirthdayPicker() }
        sex_layout.setOnClickListener { showSexPicker() }
        head_layout.setOnClickListener {
            openImagePicker()
        }
    }

    private fun showBirthdayPicker() {
        datePicker = unnamed.DatePickerDialog(this, unnamed.DatePickerDialog.Type.YEAR_MONTH_DAY)
        datePicker?.apply {
            setCyclic(false)
            setCancelable(true)
            val calendar = Calendar.getInstance()
            // Selectable years run from the current year minus 60 to the current year minus 12.
            setRange(calendar.get(Calendar.YEAR) - 60, calendar.get(Calendar.YEAR) - 12)
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // An empty birthday opens the picker at 1990-01-01. Otherwise the shown text must be
            // in yyyy-MM-dd form to parse.
            val date = sdf.parse(if (!TextUtils.isEmpty(birthday.text)) birthday.text.toString() else "1990-01-01")
            setTime(date)
            setOnTimeSelectListener(object : unnamed.DatePickerDialog.OnTimeSelectListener {
                override fun onTimeSelect(date: Date?) {
                    val datestr = formatDate(date)
                    // The date goes into the account only when info exists, but the label is
                    // updated either way.
                    userAccount?.info?.birthday = datestr
                    birthday.text = datestr
                }
            })
        }
        datePicker?.show()
    }

    /**
     * The same yyyy-MM-dd pattern used for parsing, so a saved date can be read back by the
     * picker.
     */
    private fun formatDate(date: Date?): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(date)
    }
    private fun showSexPicker() {
        ActionSheet.createBuilder(this, supportFragmentManager).setOtherButtonTitles("男", "女").setCancelButtonTitle("取消").setCancelableOnTouchOutside(true)
            .setListener(object : ActionSheet.ActionSheetListener {
                override fun onOtherButtonClick(actionSheet: ActionSheet?, index: Int) {
                    // Button index 0 (男) becomes sex 1 and index 1 (女) becomes sex 2, matching the
                    // 1-means-男 rule used in initData.
                    userAccount?.info?.sex = index+1
                    findViewById<TextView>(R.id.sex).text = if (userAccount?.info?.sex == 1) "男" else "女"
                }

                // Nothing happens on dismissal, so cancelling leaves sex unchanged.
                override fun onDismiss(actionSheet: ActionSheet?, isCancel: Boolean) {}
            }).show()
    }

    private fun saveSetting() {
        // The dialog is dismissed only in updateUserInfo's callbacks, which both paths below
        // reach.
        progressDialog = DialogUtils.createProgressDialog(this)
        // With a pending avatar the upload runs first and chains to updateUserInfo. Otherwise the
        // text fields are sent directly.
        pendingBitmap?.let { uploadAvatar(it) } ?: updateUserInfo()
    }

    private fun uploadAvatar(bitmap: Bitmap) {
        val bos = ByteArrayOutputStream()
        // Encoded as JPEG at quality 100 into memory, then sent as the multipart part "image-1"
        // with the token as a plain-text part.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val avatarBody: RequestBody = RequestBody.create(
            MediaType.parse("image/jpeg"),
            bos.toByteArray()
        )
        val part = MultipartBody.Part.createFormData("image-1", "image-1", avatarBody)
        val token = RequestBody.create(MediaType.parse("text/plain"), UserSessionManager.getToken())
        val retrofit = unnamed.ApiClient.createRetrofit()
        val service = retrofit.create(SettingService::class.java)
        val call = service.uploadAvatar(part, token)
        // The request runs on a new thread and its result is handled on the main thread, where
        // views and dialogs can be touched.
        call.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action1 { rlt ->
                if (rlt != null && 201 == rlt.code && rlt.data != null) {
                    // The session user info is replaced with the server's copy. Clearing
                    // pendingBitmap stops a later save from uploading the same image again.
                    UserSessionManager.setUserInfo(rlt.data!!)
                    pendingBitmap = null
                }
                // Any answer, like a failed upload, still saves the text fields.
                updateUserInfo()
            }, Action1 {
                // A transport error also falls through to saving the text fields.
                updateUserInfo()
            })
    }

    private fun updateUserInfo() {
        if (userAccount != null) {
            // A TreeMap keeps the form keys in sorted order.
            val params = TreeMap<String, Any>()
            // The token is always sent, alongside whichever of the four fields are set.
            params["token"] = UserSessionManager.getToken()
            // A null field is left out, so the server keeps what it has.
            userAccount?.nickname?.let { params["nickname"] = it }
            userAccount?.info?.birthday?.let { params["birthday"] = it }
            userAccount?.info?.introduction?.let { params["user_introduction"] = it }
            // Sex is sent as text, for example 2 becomes "2".
            userAccount?.info?.sex?.let { params["sex"] = it.toString() }
            val retrofit = unnamed.ApiClient.createRetrofit()
            val service = retrofit.create(LoginService::class.java)
            val call = service.updateUserInfo(params)
            call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rlt ->
                    progressDialog?.dismiss()
                    // The server's message is shown whatever the reply code.
                    Toast.makeText(this@EditSettingActivity, rlt?.msg, Toast.LENGTH_SHORT).show()
                    // The screen is closed only on a 201 reply. A refused save keeps the edits on
                    // screen, so they can be saved again.
                    if (rlt != null && 201 == rlt.code) {
                        // Other screens listening for ProfileUpdatedEvent can reload the profile
                        // before this one closes.
                        EventBus.getDefault().post(ProfileUpdatedEvent())
                        finish()
                    }
                }) {
                    // Unlike a refused reply, a failed request closes the screen, so unsaved edits
                    // are dropped.
                    progressDialog?.dismiss()
                    Toast.makeText(this@EditSettingActivity, "网络错误", Toast.LENGTH_SHORT).show()
                    finish()
                }
        }
    }
}
