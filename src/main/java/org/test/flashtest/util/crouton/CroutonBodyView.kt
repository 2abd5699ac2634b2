/*
 * A vertical LinearLayout that inflates the crouton body layout into itself and keeps a reference
 * to its message TextView, whose text the `message` property reads and writes as a String.
 */
package org.test.flashtest.util.crouton

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import org.dalvero.zipperplus.R
import org.test.flashtest.util.ViewUtil

class CroutonBodyView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val messageView: TextView

    init {
        // A failure while setting the dialog background is caught and printed, so construction
        // still finishes without that background.
        try {
            setBackground(ViewUtil.getDialogBackground(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 세로 방향
        setOrientation(LinearLayout.VERTICAL)

        // Passing `this` with attachToRoot true adds the inflated children straight to this
        // layout, so `findViewById` on the next line can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_crouton_body, this, true)

        messageView = findViewById<TextView>(R.id.tv_message)
    }

    var message: String
        get() = messageView.text.toString()
        set(message) {
            messageView.text = message
        }

    val messageTextView: TextView
        get() = messageView
}
