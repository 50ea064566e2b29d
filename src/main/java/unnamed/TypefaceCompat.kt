package unnamed

import android.content.res.TypedArray
import android.graphics.Typeface
import androidx.annotation.DoNotInline
import androidx.annotation.StyleableRes

/**
 * Reads a font from a styled attribute array, throwing NullPointerException when the attribute
 * resolves to no font.
 */
internal object TypefaceCompat {
    @JvmStatic
    @DoNotInline
    fun getFont(array: TypedArray, @StyleableRes i: Int): Typeface {
        return array.getFont(i)!!
    }
}
