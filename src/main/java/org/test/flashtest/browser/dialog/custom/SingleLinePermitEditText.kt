/*
 * An EditText that strips every newline as soon as it enters the text, whether typed or pasted, by
 * rewriting the Editable in afterTextChanged.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import org.dalvero.zipperplus.R
import org.test.flashtest.util.AppLog

class SingleLinePermitEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = R.attr.editTextStyle) : AppCompatEditText(context, attrs, defStyle) {

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no body
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // no body
            }

            override fun afterTextChanged(s: Editable?) {
                // Replacing the Editable fires afterTextChanged again from inside this call; the
                // flag makes that nested call return at once.
                if (isRemoving) {
                    return
                }

                s?.let {
                    if (!it.contains('\n')) {
                        return
                    }

                    runCatching {
                        isRemoving = true
                        val text = it.toString().replace("\n", "")
                        // Replaces the whole content in place, e.g. "ab\ncd" becomes "abcd"; a
                        // failure is only logged.
                        it.replace(0, it.length, text)
                    }.onFailure {
                        AppLog.logThrowable(it)
                    }
                    // Reset outside runCatching so a failed replace cannot leave the watcher
                    // permanently disabled.
                    isRemoving = false
                }
            }
        })
    }

    var isRemoving = false
}
