/*
 * Provides single-argument mapping functions for HTTP headers, certificate encoding, color
 * animation, carousel state, navigation elements and character checks, with one body per mode. A
 * shared instance for each mode lives in the companion. invoke casts the untyped input to the type
 * that branch expects, so passing the wrong type raises ClassCastException. Some modes reuse
 * companion instances: mode 11 passes derBooleanWriter into a packet call, and mode 21 uses
 * colorToVectorMapper as the forward half of a converter.
 */
package unnamed

import android.os.Build
import android.view.View
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.material3.carousel.CarouselState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.Skip
import androidx.constraintlayout.compose.Span
import com.bumble.appyx.interactions.model.Element
import com.bumble.appyx.navigation.children.ChildEntry
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.isDelimiter
import io.ktor.http.isNonDelimiter
import io.ktor.network.tls.certificates.clientAuth
import io.ktor.network.tls.certificates.d
import io.ktor.network.tls.certificates.serverAuth
import io.ktor.network.tls.certificates.writeDerBoolean
import io.ktor.util.CaseInsensitiveString
import io.ktor.util.caseInsensitive
import io.ktor.utils.io.core.BytePacketBuilder
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda

// Each mode selects one of the single-argument lambda bodies merged into this class.
class MappingFunction(
    arity: Int,
    private val mode: Int,
   
) : Lambda<Any?>(arity), Function1<Any?, Any?> {

      /**
       * Each instance uses arity 1 and a distinct mode from 0 to 29, so the second constructor
       * argument is the branch that invoke runs.
       */
      companion object {
        @JvmField val headerNameMapper: MappingFunction = MappingFunction(1, 0)
        @JvmField val byteBufferConsumer: MappingFunction = MappingFunction(1, 1)
        @JvmField val charSequenceToString: MappingFunction = MappingFunction(1, 2)
        @JvmField val carouselStateFactory: MappingFunction = MappingFunction(1, 3)
        @JvmField val trueProvider: MappingFunction = MappingFunction(1, 4)
        @JvmField val trueProvider2: MappingFunction = MappingFunction(1, 5)
        @JvmField val headerEntryMapper: MappingFunction = MappingFunction(1, 6)
        @JvmField val headerEntryMapper2: MappingFunction = MappingFunction(1, 7)
        @JvmField val caseInsensitiveContentMapper: MappingFunction = MappingFunction(1, 8)
        @JvmField val caseInsensitiveMapper: MappingFunction = MappingFunction(1, 9)
        @JvmField val derBooleanWriter: MappingFunction = MappingFunction(1, 10)
        @JvmField val derOctetStringWriter: MappingFunction = MappingFunction(1, 11)
        @JvmField val serverAuthWriter: MappingFunction = MappingFunction(1, 12)
        @JvmField val clientAuthWriter: MappingFunction = MappingFunction(1, 13)
        @JvmField val coroutineScopeIgnorer: MappingFunction = MappingFunction(1, 14)
        @JvmField val intSizeMapper: MappingFunction = MappingFunction(1, 15)
        @JvmField val httpMethodLengthMapper: MappingFunction = MappingFunction(1, 16)
        @JvmField val initializedElementFilter: MappingFunction = MappingFunction(1, 17)
        @JvmField val suspendedElementFilter: MappingFunction = MappingFunction(1, 18)
        @JvmField val byteBuilderConsumer: MappingFunction = MappingFunction(1, 19)
        @JvmField val colorToVectorMapper: MappingFunction = MappingFunction(1, 20)
        @JvmField val colorSpaceConverterFactory: MappingFunction = MappingFunction(1, 21)
        @JvmField val viewRippleFactory: MappingFunction = MappingFunction(1, 22)
        @JvmField val numberConsumer: MappingFunction = MappingFunction(1, 23)
        @JvmField val pairStringLengthMapper: MappingFunction = MappingFunction(1, 24)
        @JvmField val skipUnboxer: MappingFunction = MappingFunction(1, 25)
        @JvmField val spanUnboxer: MappingFunction = MappingFunction(1, 26)
        @JvmField val cookieDelimiterCheck: MappingFunction = MappingFunction(1, 27)
        @JvmField val cookieNonDelimiterCheck: MappingFunction = MappingFunction(1, 28)
        @JvmField val cookieDelimiterCheck2: MappingFunction = MappingFunction(1, 29)
    }

    /**
     * The cast at the start of each branch is the only input check. Modes 0, 1, 14 and 19 use it
     * just to reject the wrong type before returning Unit.
     */
    override fun invoke(input: Any?): Any? = when (mode) {
        0 -> {
            input as HttpRequestBuilder
            Unit
        }

        1 -> {
            input as ByteBuffer
            Unit
        }

        2 -> {
            val seq = input as CharSequence
            seq.toString()
        }

        3 -> {
            // The list must hold an Int at index 0 and a Float at index 1, otherwise the casts or
            // the indexing throw. The whole list is also passed on to ListSizeLambda.
            val list = input as List<*>
            val state = CarouselState(
                list[0] as Int,
                list[1] as Float,
                ListSizeLambda(list, 3)
            )
            state
        }

        4 -> true

        5 -> true

        6 -> {
            // Modes 6 and 7 are inverses over map entries: mode 6 unwraps a CaseInsensitiveString
            // key to its content and mode 7 wraps a String key. Both keep the value and build a
            // kind-1 MapEntryImpl, so the result compares by key and value.
            val entry = input as Map.Entry<*, *>
            val key = (entry.key as CaseInsensitiveString).content
            val value = entry.value
            MapEntryImpl(1, key, value)
        }

        7 -> {
            val entry = input as Map.Entry<*, *>
            val key = (entry.key as String).caseInsensitive()
            val value = entry.value
            MapEntryImpl(1, key, value)
        }

        8 -> {
            val seq = input as CaseInsensitiveString
            seq.content
        }

        9 -> {
            val str = input as String
            str.caseInsensitive()
        }

        10 -> {
            // Modes 10 to 13 write into the given packet builder and return whatever that write
            // call returns.
            val packet = input as BytePacketBuilder
            packet.writeDerBoolean(true)
        }

        11 -> {
            val packet = input as BytePacketBuilder
            packet.d(derBooleanWriter)
        }

        12 -> {
            val packet = input as BytePacketBuilder
            packet.serverAuth()
        }

        13 -> {
            val packet = input as BytePacketBuilder
            packet.clientAuth()
        }

        14 -> {
            input as CoroutineScope
            Unit
        }

        15 -> {
            // The input size is ignored, and every call yields IntSize(0, 0).
            input as IntSize
            IntSize(0, 0)
        }

        16 -> {
            val method = input as HttpMethod
            // Returns the length of the method name; for example, GET gives 3.
            method.value.length
        }

        17 -> {
            // Modes 17 and 18 act as filters: they return the entry's Element key only when the
            // value is the matching ChildEntry state, otherwise null, which suits mapNotNull over
            // a map of children.
            val entry = input as Map.Entry<*, *>
            val element = entry.key as Element
            if (entry.value is ChildEntry.Initialized) element else null
        }

        18 -> {
            val entry = input as Map.Entry<*, *>
            val element = entry.key as Element
            if (entry.value is ChildEntry.Suspended) element else null
        }

        19 -> {
            input as BytePacketBuilder
            Unit
        }

        20 -> {
            // Converting to Oklab first means the vector components interpolate in a perceptual
            // space rather than in the color's own space.
            val color = (input as Color).convert(ColorSpaces.Oklab)
            val red = color.red
            val green = color.green
            val blue = color.blue
            val alpha = color.alpha
            // Alpha goes first in the animation vector.
            AnimationVector4D(alpha, red, green, blue)
        }

        21 -> {
            val colorSpace = input as ColorSpace
            // The reverse direction comes from VectorToColorLambda, built with this color space
            // and mode 27, and it pairs with colorToVectorMapper to form the two-way converter.
            val fromVector = VectorToColorLambda(colorSpace, 27)
            TwoWayConverter(colorToVectorMapper as (Color) -> AnimationVector4D, fromVector)
        }

        22 -> {
            val view = input as View
            when {
                // The newest wrapper is checked first: API 34 and up get ViewWrapper34, API 24 to
                // 33 get ViewWrapper24, and older versions get ViewWrapperBase.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> ViewWrapper34(view)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> ViewWrapper24(view)
                else -> ViewWrapperBase(view)
            }
            
        }

        23 -> {
            val number = input as Number
            // The converted long is discarded, so the branch only requires that the input is a
            // Number.
            number.toLong()
            Unit
        }

        24 -> {
            // The first component must be a String; for example, Pair("abc", 1) returns 3.
            val pair = input as Pair<*, *>
            (pair.first as String).length
        }

        25 -> (input as Skip).value

        26 -> (input as Span).value

        // Modes 27 to 29 test a single Char with the HTTP delimiter helpers. Mode 29 and any
        // higher mode use the delimiter check, the same as mode 27.
        27 -> (input as Char).isDelimiter()

        28 -> (input as Char).isNonDelimiter()

        else ->  {
            (input as Char).isDelimiter()
        }
    }
}
