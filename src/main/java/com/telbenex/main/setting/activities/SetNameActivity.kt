/*
 * Lets the user edit a nickname, prefilled from an intent extra, and hands the text back as the
 * activity result under "name" with result code 1. A text watcher on the input trims any edit
 * whose measured length passes maxNameLength, using measureNameLength to weigh each character. The
 * back key, the toolbar arrow and the confirm button all return the current text, so there is no
 * separate cancel path.
 */
package com.telbenex.main.setting.activities

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.TextView

import com.tornenor.main.R
import com.telbenex.main.common.activities.BaseActivity

import kotlinx.android.synthetic.main.activity_set_name.*

import unnamed.Constants
import unnamed.StatusBarConfig

class SetNameActivity : BaseActivity() {

    /**
     * The limit is in measured units, not characters: 24 half-weight characters weigh 12.0 and
     * fit, while 25 weigh 12.5, round to 13 and get trimmed.
     */
    val maxNameLength = 12

    override val layoutId: Int = R.layout.activity_set_name

    override fun initViews() {
        statusBarConfig = StatusBarConfig.with(this)
        statusBarConfig!!.setDarkFont(true)!!.init()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        (findViewById<TextView>(R.id.toolbar_title)).text = resources.getString(R.string.str_nickname)

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_grey_back)
        // Sets the same result as onBackPressed but ends with finish() instead of the default back
        // handling.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra("name", input.text.toString())
            setResult(1, returnIntent)
            hideSoftKeyboard()
            finish()
        }

        confirm.setOnClickListener {
            // Goes through onBackPressed so the result is set before the screen closes.
            onBackPressed()
        }

        addNameWatcher()

        val name = intent.getStringExtra(Constants.Key.nameKey())

        if (!TextUtils.isEmpty(name)) {
            // setText fires the watcher, so an overlong prefilled name is trimmed too.
            input.setText(name, TextView.BufferType.EDITABLE)
        }
    }

    private fun addNameWatcher() {
        input.addTextChangedListener(object: TextWatcher {
            private var selectionStart: Int = 0
            private var selectionEnd: Int = 0

            override fun afterTextChanged(s: Editable?) {
                selectionStart = input.selectionStart
                selectionEnd = input.selectionEnd
                // The watcher detaches itself while deleting, since each delete would otherwise
                // call afterTextChanged again from inside this loop.
                input.removeTextChangedListener(this)
                var currentLength = measureNameLength(s.toString())
                while(currentLength > maxNameLength) {
                    // Removes the character just before the cursor until the measured length fits.
                    // With the cursor at 0, as after the prefill, the name is trimmed from its end.
                    if (selectionStart == 0) {
                        selectionStart = s!!.length
                        selectionEnd = selectionStart
                    }
                    // Deletes from one position before the selection start up to the selection
                    // end, then moves both positions back by one.
                    s?.delete(selectionStart - 1, selectionEnd)
                    selectionStart--
                    selectionEnd--
                    currentLength = measureNameLength(s.toString())
                }
                // Puts the cursor where the last deletion left it.
                input.setSelection(selectionStart)
                input.addTextChangedListener(this)
                val nameLength = currentNameLength
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
    }

    // Printable ASCII counts as half a character, everything else as a whole one.
    private fun measureNameLength(name: CharSequence): Long {
        // Math.round rounds halves up, so "abc" weighs 1.5 and counts as 2. The half weight covers
        // every code from 1 to '~', control characters included.
        var length = 0.0
        for (c in name) {
            if (c < 1.toChar() || c > '~') {
                length += 1.0
            } else {
                length += 0.5
            }
        }
        return Math.round(length)
    }

    private val currentNameLength: Long
        get() = measureNameLength(input.text.toString())

    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("name", input.text.toString())
        setResult(1, returnIntent)
        hideSoftKeyboard()
        super.onBackPressed()
    }
}
