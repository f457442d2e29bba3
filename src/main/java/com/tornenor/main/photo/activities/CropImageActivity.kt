/*
 * Shows an image from a uri extra in a CropImageView with a circular focus. When the toolbar's
 * edit action is chosen, it saves the crop to a cache file and posts it as a ClipResultEvent, then
 * closes. initData decodes the image at a sample size fitted to the display and rotates it by the
 * picture degree that BitmapUtil.readPictureDegree reads. The crop view reports back through the
 * SaveCallback methods. Leaving through the navigation icon sets RESULT_CANCELED and posts no
 * event.
 */
package com.tornenor.main.photo.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.common.views.CropImageView

import java.io.File

import unnamed.BitmapUtil
import unnamed.ClipResultEvent
import unnamed.PrefKeys
import org.greenrobot.eventbus.EventBus

class CropImageActivity : BaseActivity(), CropImageView.SaveCallback {
    private var sourceType: String = PrefKeys.avatar
    private var fixedRatio: Boolean = true
    /**
     * Passed as both size limits to saveCroppedBitmap.
     */
    private var maxSize: Int = 800
    private var outputSize: Int = 800

    override fun getLayoutId(): Int = R.layout.activity_crop_image

    override fun initData() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).setTextColor(
                ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.str_crop_image_title)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        if (intent.hasExtra(PrefKeys.uri)) {
            val sourceUri = intent.getStringExtra(PrefKeys.uri)
            sourceType = intent.getStringExtra(PrefKeys.type) ?: sourceType
            val uri = Uri.parse(sourceUri)
            val sourcePath = BitmapUtil.getPath(this, uri)
            findViewById<CropImageView>(R.id.crop_image).setOnBitmapSaveCompleteListener(this)
            findViewById<CropImageView>(R.id.crop_image).setFocusStyle(CropImageView.FocusStyle.CIRCLE)
            val options = BitmapFactory.Options()
            // The first, bounds-only decode reads the image size without loading pixels, so the
            // sample size can be computed against the display's width and height.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(sourcePath, options)
            val displayMetrics = resources.displayMetrics
            options.inSampleSize = BitmapUtil.calculateInSampleSize(
                    options,
                    displayMetrics.widthPixels, displayMetrics.heightPixels)
            options.inJustDecodeBounds = false
            // This second decode uses the computed inSampleSize, so it loads a reduced bitmap.
            val sourceBitmap = BitmapFactory.decodeFile(sourcePath, options)
            val degree = BitmapUtil.readPictureDegree(sourcePath)
            findViewById<CropImageView>(R.id.crop_image)
                    .setImageBitmap(findViewById<CropImageView>(R.id.crop_image).rotateBitmap(sourceBitmap, degree))
        }

    }

    /**
     * Results carry the type the caller passed, or the avatar default when it passed none.
     */
    override fun onBitmapSaved(file: File) {
        val resultEvent = ClipResultEvent(BitmapUtil.decodeFile(file), "", sourceType)
        EventBus.getDefault().post(resultEvent)
        finish()
    }

    /**
     * A failed save does nothing: no event is posted and the screen stays open.
     */
    override fun onBitmapSaveFailed(file: File?) {}

    /**
     * The inflated menu supplies action_setting_edit, the only item onOptionsItemSelected acts on.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_setting_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_setting_edit -> {
                // Saves into the cache temp file. On success the view calls onBitmapSaved, which
                // decodes that file and posts it.
                findViewById<CropImageView>(R.id.crop_image).saveCroppedBitmap(getCropTempFile(this),
                        this.maxSize, this.maxSize, fixedRatio)
            }
        }// onBitmapSaved() gets called
        return super.onOptionsItemSelected(item)
    }

    companion object {


        private fun getCropTempFile(context: Context): File {
            // Points at a cropTemp entry inside the app's cache directory. The same path is reused
            // on every save.
            return File(context.cacheDir.toString() + "/cropTemp/")
        }
    }
}
