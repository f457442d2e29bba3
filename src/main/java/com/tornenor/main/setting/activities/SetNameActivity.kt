/*
 * Screen for editing a nickname, capped at 12 weighted units where ASCII characters count half and
 * all other characters count one. A TextWatcher trims characters just before the cursor whenever
 * the weighted length passes the cap. The watcher detaches itself while it edits, so its own
 * deletions do not re-enter it. The back icon, system back and confirm all return the text under
 * the "name" key with result code 1.
 */
package com.tornenor.main.setting.activities

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.TextView
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import kotlinx.android.synthetic.main.activity_set_name.*
import unnamed.ActivityBarHelper
import unnamed.PrefKeys

class SetNameActivity : BaseActivity() {
    private val layoutId = R.layout.activity_set_name

    /**
     * Compared against the rounded value from computeNameLength, so up to 24 ASCII characters fit:
     * 24 give 12.0, while 25 give 12.5, which rounds to 13.
     */
    val maxLength = 12

    override fun getLayoutId(): Int = layoutId

    override fun initData() {
        presenter = ActivityBarHelper.of(this)
        presenter!!.setTranslucent(true)!!.setup()

        //初始化toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        (findViewById<TextView>(R.id.toolbar_title)).text = resources.getString(R.string.str_nickname)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.ic_grey_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            val intent = Intent()
            intent.putExtra("name", input.text.toString())
            this@SetNameActivity.setResult(1, intent)
            hideKeyboard()
            finish()
        }

        confirm.setOnClickListener {
            onBackPressed()
        }

        // 限制用户输入字符长度
        limitInputLength()

        // The watcher is attached before this setText, so the prefilled name also passes through
        // it.
        val name = intent.getStringExtra(PrefKeys.name)
        if (!TextUtils.isEmpty(name)) {
            input.setText(name, TextView.BufferType.EDITABLE)
        }
    }

    // 监听用户输入,最多为12个字符
    private fun limitInputLength() {
        input.addTextChangedListener(object : TextWatcher {
            private var cursorStart: Int = 0
            private var cursorEnd: Int = 0

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                cursorStart = input.selectionStart
                cursorEnd = input.selectionEnd
                // Without removing itself, each delete below would call afterTextChanged again
                // while the loop is still running.
                input.removeTextChangedListener(this)

                if (cursorStart != 0) {
                    // Characters before the cursor are removed one at a time until the text fits,
                    // so the newly typed or pasted characters are the ones trimmed. Once the cursor
                    // reaches the start nothing is left before it, and the rest stays.
                    while (cursorStart > 0 && computeNameLength(editable.toString()) > maxLength) {
                        // Example: twelve Chinese characters plus an 'a' typed at the end measure
                        // 12.5, which rounds to 13, so the 'a' before the cursor is deleted and
                        // the length drops back to 12. Any selected range up to cursorEnd goes
                        // with it.
                        editable?.delete(cursorStart - 1, cursorEnd)
                        cursorStart--
                        cursorEnd--
                    }
                }

                // Puts the cursor where trimming stopped, right after the characters that were
                // kept.
                input.setSelection(cursorStart)
                input.addTextChangedListener(this)
                getCurrentNameLength()
            }
        })
    }

    // 计算输入字符串的设计字符串长度
    // 一个中文字符相当于两个英文字符
    // 一个英文字符相当于半个中文字符
    private fun computeNameLength(sequence: CharSequence): Long {
        var length = 0.0
        for (i in 0..sequence.length - 1) {
            // 65~90 大写字母,97~122 小写字母,48~57 数字,32 空格
            // 若ASCII码范围之外的则认为是中文字符
            val temp = sequence[i]
            // Codes 1 through 126 count half a unit; code 0, DEL and anything outside ASCII count
            // a full unit, so "ab中" gives 0.5 + 0.5 + 1 = 2.
            if (temp.toInt() < 1 || temp.toInt() > 126) {
                length++
            } else {
                length += 0.5
            }
        }

        // Math.round rounds halves up, so "abc" at 1.5 reports 2.
        return Math.round(length)
    }

    private fun getCurrentNameLength(): Long = computeNameLength(input.text.toString())

    /**
     * Returns the current text with result code 1, so leaving the screen by system back still
     * delivers the edit.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("name", input.text.toString())
        this@SetNameActivity.setResult(1, intent)
        hideKeyboard()
        super.onBackPressed()
    }
}
