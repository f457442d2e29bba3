/*
 * Lets the user edit their name, introduction, birthday and avatar, then saves them to the server.
 * Name and introduction come back from child activities through onActivityResult, and the birthday
 * comes from a DatePicker. A picked image is handed to CropImageActivity, and a bitmap is taken
 * from any AvatarEvent of the avatar type. Each edit is written into userInfo and onto the screen.
 * Saving runs in order: the avatar upload first when a bitmap is pending, then the profile update.
 * Both are Rx calls on a new thread that deliver their results on the main thread.
 */
package com.telbenex.main.setting.activities

import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cn.pedant.SweetAlert.SweetAlertDialog
import cn.pedant.SweetAlert.SweetProgressDialog
import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity
import com.telbenex.main.common.dtos.Data
import com.telbenex.main.common.dtos.Response
import com.telbenex.main.common.models.UpdateUserInfo
import com.telbenex.main.login.LoginService
import com.telbenex.main.photo.activities.CropImageActivity
import com.telbenex.main.setting.services.SettingService
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import rx.schedulers.Schedulers
import unnamed.ApiClient
import unnamed.AvatarEvent
import unnamed.AvatarUploadResult
import unnamed.Constants
import unnamed.DatePicker
import unnamed.ProgressDialogs
import unnamed.ResIds.Ids
import okhttp3.RequestBody
import unnamed.UserInfoUpdatedEvent
import unnamed.UserSession
import unnamed.apv
import okhttp3.MediaType
import okhttp3.MultipartBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class EditSettingActivity : BaseActivity() {
    /**
     * This is the profile being edited, read from the launching intent. Edits change it in place,
     * and updateUserInfo sends its name, birthday and introduction.
     */
    var userInfo : AvatarUploadResult? = null
        private set
    /**
     * Rebuilt on every openBirthdayPicker call, so only the latest picker is kept.
     */
    private var datePicker : DatePicker? = null
    /**
     * Created anew by each saveChanges and dismissed only in updateUserInfo's callbacks.
     */
    var progressDialog: SweetProgressDialog? = null
        private set
    /**
     * The request codes must differ from each other and from getAvatarRequestCode().
     * onActivityResult tests them in order, and the first match wins.
     */
    private val nameRequestCode = 1
    private val introductionRequestCode = 2
    /**
     * Holds a new avatar waiting for upload and is set only by onEvent. A non-null value makes
     * saveChanges upload it before the profile. A 201 upload clears it, so a later save does not
     * send it again.
     */
    private var avatarBitmap: Bitmap? = null

    private val layoutId : Int = R.layout.activity_edit_setting

    override fun initViews() {
        // register runs only while isRegistered is false, and onDestroy mirrors this with
        // unregister, so repeated calls stay balanced.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(this, R.color.white))//获取字体颜色
        findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.str_setting_edit)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back) // 设置一个左侧返回图标

        // The extra is required: the non-null cast throws if it is missing or of another type.
        userInfo = intent.getSerializableExtra(Constants.userInfoKey()) as AvatarUploadResult
        findViewById<TextView>(Ids.name).text = userInfo?.name
        // A missing introduction shows the str_null text instead, and that shown text is what the
        // introduction screen later receives.
        findViewById<TextView>(Ids.introduction).text = userInfo?.profile?.introduction ?: getString(R.string.str_null)
        findViewById<TextView>(Ids.birthday).text = userInfo?.profile?.birthday
        val avatar = userInfo?.avatar?.url
        // The apv chain runs only for a non-empty avatar url.
        if (!TextUtils.isEmpty(avatar)) {
            apv.a(this).b(userInfo?.avatar?.url).d().a(findViewById<ImageView>(Ids.head_img))
        }
        bindListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_setting_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_setting_edit -> {
                // This only starts the save. The screen closes later, and only when the profile
                // update returns 201.
                saveChanges()
            }
        }

        // super still runs for every item, including the save item, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked. A missing or empty extra leaves the field unchanged, so a
        // cancelled child screen changes nothing.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == nameRequestCode) {
            val name = data?.getStringExtra("name")
            //get name from child activity
            if (!TextUtils.isEmpty(name)) {
                userInfo?.name = name
                findViewById<TextView>(Ids.name).text = name // update name on the ui
            }
        } else if (requestCode == introductionRequestCode) {
            val introduction = data?.getStringExtra("introduction")
            if (!TextUtils.isEmpty(introduction)) {
                // If profile is null, the new text is shown but not stored, so it is not sent on
                // save.
                userInfo?.profile?.introduction = introduction
                findViewById<TextView>(Ids.introduction).text = introduction // update introduction on the ui
            }
        }  else if (requestCode == getAvatarRequestCode()) {
            // A picked image's uri is forwarded to CropImageActivity as a string, tagged with the
            // avatar type. No result is awaited here, and this screen takes a bitmap only from
            // onEvent.
            val fileUri = data?.data
            if (fileUri != null) {
                val intent = Intent()
                intent.setClass(this, CropImageActivity::class.java)
                intent.putExtra(Constants.cropTypeKey(), Constants.avatarType())
                intent.putExtra(Constants.cropPathKey(), fileUri.toString())
                startActivity(intent)
            }
        }
    }

    @Subscribe
    fun onEvent(event: AvatarEvent) {
        // Events without a bitmap, or of another type, are ignored. An accepted bitmap is shown at
        // once but only uploaded on save.
        if(event.bitmap != null && event.type == Constants.avatarType()) {
            this.avatarBitmap = event.bitmap
            apv.a(this).b(this.avatarBitmap).d().a(findViewById<ImageView>(Ids.head_img))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    private fun bindListeners() {
        // Leaving asks for confirmation first. Cancelling only closes the dialog, and confirming
        // dismisses it and then finishes the screen, discarding all unsaved edits.
        findViewById<Toolbar>(Ids.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //点击返回图标事件
                val alert = SweetAlertDialog(this@EditSettingActivity)
                alert.setCanceledOnTouchOutside(true)
                alert.setTitleText(resources.getString(R.string.str_give_up_modify))
                    .setCancelText(resources.getString(R.string.str_continue_edit))
                    .setCancelClickListener(CancelDialogListener(alert))
                    .setConfirmText(resources.getString(R.string.str_give_up))
                    .setConfirmClickListener(
                        object : SweetAlertDialog.OnSweetClickListener {
                            override fun onClick(sweetAlertDialog: SweetAlertDialog) {
                                alert.dismiss()
                                finish()
                            }
                        })
                    .show()
            }
        })

        findViewById<LinearLayout>(Ids.name_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The name screen gets the session's stored name, not the name already edited in
                // userInfo.
                var intent = Intent(this@EditSettingActivity, SetNameActivity::class.java)
                intent.putExtra(Constants.nameKey(), UserSession.getName())
                startActivityForResult(intent, nameRequestCode) // for callback
            }
        })

        findViewById<LinearLayout>(Ids.introduction_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var intent = Intent(this@EditSettingActivity, SetIntroductionActivity::class.java)
                // Passes the shown text, so an introduction edited earlier on this screen is
                // carried over.
                intent.putExtra(Constants.introductionKey(), findViewById<TextView>(Ids.introduction).text)
                startActivityForResult(intent, introductionRequestCode)//for callback
            }
        })

        findViewById<LinearLayout>(Ids.birthday_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openBirthdayPicker()
            }
        })

        findViewById<FrameLayout>(Ids.head_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openHeadPicker()
            }
        })
    }

    /**
     * open date picker
     */
    private fun openBirthdayPicker() {
        datePicker = DatePicker(this, DatePicker.Mode.YEAR_MONTH_DAY)
        datePicker?.setCancelable(false)
        datePicker?.setCanceledOnTouchOutside(true)
        val calendar = Calendar.getInstance()
        // The allowed years run from 60 to 12 years before the current one. In year Y the picker
        // offers Y−60 through Y−12.
        datePicker?.setYearRange(calendar.get(Calendar.YEAR) - 60, calendar.get(Calendar.YEAR) - 12)
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // An empty birthday opens the picker at the fixed default. A non-empty one must be in
        // yyyy-MM-dd form for parse to succeed.
        val dateString = if (!TextUtils.isEmpty(findViewById<TextView>(Ids.birthday).text)) findViewById<TextView>(Ids.birthday).text.toString() else "1990-01-01"
        val date = simpleDateFormat.parse(dateString)
        datePicker?.setDate(date)
        datePicker?.setOnDateSetListener(object : DatePicker.OnDateSetListener {
            // The picked date is stored and shown in the same yyyy-MM-dd form that parse reads, so
            // reopening the picker starts from it. If profile is null, only the screen changes.
            override fun onDateSet(date: Date) {
                val datString = formatDate(date)
                userInfo?.profile?.birthday = datString
                findViewById<TextView>(Ids.birthday).text = datString
            }
        })
        datePicker?.show()
    }

    private fun formatDate(date: Date) : String {
        // This pattern must match the one used for parsing in openBirthdayPicker.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return simpleDateFormat.format(date)
    }

    private fun saveChanges() {
        // The dialog is dismissed when the profile update returns, whatever its code, or fails.
        progressDialog = ProgressDialogs.create(this)
        // A pending avatar makes the save two calls, with uploadAvatar chaining into
        // updateUserInfo. Without one, only the profile update runs.
        if(this.avatarBitmap != null) {
            uploadAvatar(this.avatarBitmap!!)
        } else {
            updateUserInfo()
        }
    }

   private fun uploadAvatar(bitmap: Bitmap) {
       val bos = ByteArrayOutputStream()
       // The whole bitmap is encoded as JPEG at quality 100 into memory before sending.
       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
       // The image goes as a multipart part named image-1 with file name image-1. The session
       // token travels as a separate text/plain part.
       val part = MultipartBody.Part.createFormData("image-1", "image-1",
               RequestBody.create(MediaType.parse("image/jpeg"), bos.toByteArray()))
       val token = RequestBody.create(MediaType.parse("text/plain"), UserSession.getToken())

       val settingService = ApiClient.getRetrofit().create(SettingService::class.java)
       settingService.uploadAvatar(part, token)
               .subscribeOn(Schedulers.newThread())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(object : Action1<Response<AvatarUploadResult>> {
                   override fun call(result: Response<AvatarUploadResult>?) {
                       // Only 201 with data counts. Any other response skips the session save and
                       // keeps avatarBitmap, and the text fields are still sent.
                       if (result != null && 201 == result.code && result.data != null) {
                           // update user session
                           UserSession.saveUserInfo(result.data!!)
                           avatarBitmap = null
                       }
                       updateUserInfo()
                   }

               }, object : Action1<Throwable> {
                   override fun call(error: Throwable?) {
                      // An upload error still saves the text fields and keeps avatarBitmap, so the
                      // next save tries the upload again.
                      updateUserInfo()
                   }

               })
   }


    private fun updateUserInfo() {
        // With userInfo null, no request is made.
        if(userInfo != null) {
            // Uses the current values of userInfo, which onActivityResult and the date picker have
            // changed in place, plus the session token.
            val updateUserInfo = UpdateUserInfo(userInfo?.name, userInfo?.profile?.birthday, userInfo?.profile?.introduction, UserSession.getToken())
            val loginService = ApiClient.getRetrofit()
                    .create(LoginService::class.java)
            loginService.updateUserInfo(updateUserInfo)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<Response<Data>> {
                        override fun call(response: Response<Data>?) {
                            // Only 201 closes the screen. Any other code, and an error, only
                            // dismiss the dialog and leave it open.
                            progressDialog?.dismiss()
                            if (response != null && 201 == response.getCode()) {
                                // UserInfoUpdatedEvent is posted before finish, so other
                                // subscribers learn of the change.
                                EventBus.getDefault().post(UserInfoUpdatedEvent())
                                Toast.makeText(this@EditSettingActivity, response?.msg, Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        }
                    }, object : Action1<Throwable> {
                        override fun call(error: Throwable?) {
                            // An error keeps the screen and its edits, so the user can save again.
                            progressDialog?.dismiss()
                        }
                    })
        }
    }

    override fun getLayoutId(): Int {
        return layoutId
    }
}
