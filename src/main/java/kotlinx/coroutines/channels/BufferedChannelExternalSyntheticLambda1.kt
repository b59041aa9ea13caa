/*
 * Bundles several unrelated three-argument callbacks into one class, and `$r8$classId` picks which
 * body `invoke` runs. Each body reads its two captured values from `f$0` and `f$1`, casts the
 * three call arguments to the types that case expects, and returns either Unit or a computed
 * value. The composable cases share one discipline: every slot read with `rememberedValue` is
 * filled on first use, when it still holds the `Composer$Companion.Empty` marker, and is reused
 * after that. The other cases work on a channel element, pager snapping, a text span, a route
 * string and a session-list request.
 */
package kotlinx.coroutines.channels

import android.graphics.Typeface
import android.text.Spannable
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.foundation.pager.PagerStateKt
import androidx.compose.foundation.text.selection.SelectionMagnifierKt
import androidx.compose.material3.`SliderState$drag$2`
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.SnapshotStateKt
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AndroidParagraphIntrinsics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.android.style.TypefaceSpan
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.`TypefaceResult$Immutable`
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.MenuHostHelper
import androidx.emoji2.text.MetadataRepo
import androidx.navigation.CollectionNavType
import androidx.navigation.NavType
import androidx.navigation.compose.`NavHostKt$$ExternalSyntheticLambda9`
import androidx.navigation.serialization.`RouteBuilder$ParamType`
import com.agentclientprotocol.agent.`Agent$$ExternalSyntheticLambda0`
import com.agentclientprotocol.model.ListSessionsRequest
import com.agentclientprotocol.model.ListSessionsResponse
import com.google.android.gms.internal.mlkit_common.zzcm
import com.rk.terminal.ui.navHosts.`MainActivityNavHostKt$$ExternalSyntheticLambda4`
import io.ktor.http.`CookieKt$$ExternalSyntheticBUOutline0`
import kotlinx.coroutines.internal.InlineList
import kotlinx.serialization.KSerializer
import kotlin.coroutines.CoroutineContext

/**
 * Any `$r8$classId` outside 0 through 6 reaches the final else branch, so the id chosen at
 * construction must match the types placed in `f$0` and `f$1`, or the casts in `invoke` throw
 * ClassCastException.
 */
class `BufferedChannel$$ExternalSyntheticLambda1`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Builds the case 3 variant, with the arguments swapped: `function1` goes to `f$0` as the
     * Modifier builder and `function` goes to `f$1` as the source for the derived state.
     */
    constructor(function: Function0<*>, function1: Function1<*, *>) : this(3, function1, function)

    /**
     * The arguments are typed Any?, and each branch casts them itself, so a caller passing the
     * wrong type fails at the cast rather than at compile time.
     */
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        // This is the marker that `rememberedValue` returns for a slot that has not been written
        // yet, and every remember check below compares against it by identity.
        val companion = `Composer$Companion`.Empty
        val unit = Unit
        val capturedSecond = `f$1`
        val capturedFirst = `f$0`
        when (`$r8$classId`) {
            0 -> {
                val function1 = capturedFirst as Function1<*, *>
                // Passes the captured element and the context taken from the third argument to
                // `InlineList.callUndeliveredElement` together with the callback, then returns
                // Unit.
                InlineList.callUndeliveredElement(function1, capturedSecond, third as CoroutineContext)
                return unit
            }
            1 -> {
                val function12 = capturedFirst as Function1<Any?, Any?>
                val contextMenuColors = capturedSecond as ContextMenuColors
                val gapComposer = second as GapComposer
                val intValue = third as Int
                // The low bits of `third` and the masked comparison decide whether this group must
                // run, and when it need not, the composer skips to the group's end instead.
                if (gapComposer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The ContextMenuScope is created once and then reused on every recomposition,
                    // because the remembered slot keeps it.
                    var rememberedValue = gapComposer.rememberedValue()
                    if (rememberedValue === companion) {
                        rememberedValue = ContextMenuScope()
                        gapComposer.updateRememberedValue(rememberedValue)
                    }
                    val contextMenuScope = rememberedValue as ContextMenuScope
                    // The shared scope is cleared before `function12` runs, so each run starts
                    // from an empty `composables` list before `Content$foundation` draws it.
                    contextMenuScope.composables.clear()
                    function12.invoke(contextMenuScope)
                    contextMenuScope.`Content$foundation`(contextMenuColors, gapComposer, 0)
                } else {
                    gapComposer.skipToGroupEnd()
                }
                return unit
            }
            2 -> {
                val pagerState = capturedFirst as DefaultPagerState
                val layoutDirection = capturedSecond as LayoutDirection
                val velocity = first as Float
                var lowerBound = second as Float
                val upperBound = third as Float
                // A pager that is not vertical and is laid out in a non-Ltr direction has its
                // forward sense inverted on the next lines.
                var isScrollingForward = zzcm.isScrollingForward(pagerState, velocity)
                if (pagerState.layoutInfo.orientation != Orientation.Vertical && layoutDirection != LayoutDirection.Ltr) {
                    isScrollingForward = !isScrollingForward
                }
                val pageSize = pagerState.layoutInfo.pageSize
                // The drag delta is expressed in pages, and a zero page size gives 0 so the
                // division cannot produce NaN or Infinity; `f` is then the fractional part, which
                // keeps the sign of the delta.
                val distanceFromTarget = if (pageSize == 0) 0.0f else zzcm.dragGestureDelta(pagerState) / pageSize
                val f = distanceFromTarget - distanceFromTarget.toInt()
                val density = pagerState.density
                // 0: below the fling threshold, 1: positive velocity, 2: negative velocity
                var flingDirection = 0
                // A velocity whose magnitude is at least 400 converted to pixels by the pager
                // density counts as a fling, and its sign alone then picks the bound.
                if (!(Math.abs(velocity) < density.toPx_0680j_4(400.0f))) {
                    flingDirection = if (velocity > 0.0f) 1 else 2
                }
                if (flingDirection == 0) {
                    // Without a fling, a drag more than half a page past a whole page snaps to
                    // `upperBound` when scrolling forward and otherwise keeps `lowerBound`.
                    if (Math.abs(f) > 0.5f) {
                        if (isScrollingForward) {
                            lowerBound = upperBound
                        }
                    } else {
                        val abs = Math.abs(distanceFromTarget)
                        val density1 = pagerState.density
                        val unitDensity = PagerStateKt.UnitDensity
                        // The threshold is min(56 converted to pixels, half the page size) divided
                        // by the page size. With page size 1000 and 56 giving 112 px, the
                        // threshold is 0.112, so a distance of 1.3 passes it and picks
                        // `upperBound` only when not scrolling forward. A distance under the
                        // threshold keeps whichever bound has the smaller magnitude, and a tie
                        // goes to `upperBound`.
                        if (if (abs >= Math.abs(Math.min(density1.toPx_0680j_4(56.0f),
                                    pagerState.`getPageSize$foundation`() / 2.0f) / pagerState.`getPageSize$foundation`()))
                                !isScrollingForward else !(Math.abs(lowerBound) < Math.abs(upperBound))) {
                            lowerBound = upperBound
                        }
                    }
                } else if (flingDirection != 1) {
                    if (flingDirection != 2) {
                        lowerBound = 0.0f
                    }
                } else {
                    lowerBound = upperBound
                }
                return lowerBound
            }
            3 -> {
                val function0 = capturedSecond as Function0<*>
                val function13 = capturedFirst as Function1<Any?, Any?>
                val gapComposer = second as GapComposer
                // The replace group is closed by `end(false)` before returning, and the remember
                // calls inside it must keep this order because the composer matches slots by
                // position.
                gapComposer.startReplaceGroup(759876635)
                var rememberedValue2 = gapComposer.rememberedValue()
                if (rememberedValue2 === companion) {
                    // The derived state wraps `function0`, so reading `state.value` later
                    // recomputes only when the snapshot values it reads change.
                    rememberedValue2 = SnapshotStateKt.derivedStateOf(function0)
                    gapComposer.updateRememberedValue(rememberedValue2)
                }
                val state = rememberedValue2 as State<*>
                var rememberedValue3 = gapComposer.rememberedValue()
                if (rememberedValue3 === companion) {
                    val value = state.value as Offset
                    val packedValue = value.packedValue
                    val converter = SelectionMagnifierKt.UnspecifiedSafeOffsetVectorConverter
                    val threshold = SelectionMagnifierKt.OffsetDisplacementThreshold
                    val offset = Offset(threshold)
                    // The Animatable starts at the current derived Offset, and it is built only on
                    // first composition, so later changes reach it through the effect below and
                    // not through a rebuild.
                    rememberedValue3 = Animatable(value, converter, offset, 8)
                    gapComposer.updateRememberedValue(rememberedValue3)
                }
                val animatable = rememberedValue3 as Animatable<*, *>
                val changedInstance = gapComposer.changedInstance(animatable)
                var rememberedValue4 = gapComposer.rememberedValue()
                // The effect body is rebuilt when the Animatable instance changes, but
                // `LaunchedEffect` is keyed on Unit, so the coroutine is started once per entry
                // into composition.
                if (changedInstance || rememberedValue4 === companion) {
                    rememberedValue4 = `SliderState$drag$2`(state, animatable, null, 23)
                    gapComposer.updateRememberedValue(rememberedValue4)
                }
                Updater.LaunchedEffect(gapComposer, unit, rememberedValue4 as Function2<Any?, Any?, Any?>)
                val internalState = animatable.internalState
                val changed = gapComposer.changed(internalState)
                var rememberedValue5 = gapComposer.rememberedValue()
                if (changed || rememberedValue5 === companion) {
                    // The function passed to `function13` captures the Animatable's
                    // `internalState`, and it is re-created only when that object changes.
                    rememberedValue5 = `NavHostKt$$ExternalSyntheticLambda9`(internalState, 1)
                    gapComposer.updateRememberedValue(rememberedValue5)
                }
                val invoke = function13.invoke(rememberedValue5 as Function0<*>) as Modifier
                gapComposer.end(false)
                return invoke
            }
            4 -> {
                val spannable = capturedFirst as Spannable
                val intrinsicsHolder = capturedSecond as `MainActivityNavHostKt$$ExternalSyntheticLambda4`
                val spanStyle = first as SpanStyle
                val start = second as Int
                val end = third as Int
                val fontFamily = spanStyle.fontFamily
                // Missing style attributes fall back to fixed defaults: a weight of Normal, a
                // style value of 0 and a synthesis value of 65535. These go into the resolver
                // call.
                val fontWeight = spanStyle.fontWeight ?: FontWeight.Normal
                val fontStyle = spanStyle.fontStyle
                val fontStyleValue = if (fontStyle != null) fontStyle.value else 0
                val fontSynthesis = spanStyle.fontSynthesis
                val fontSynthesisValue = if (fontSynthesis != null) fontSynthesis.value else 65535
                val intrinsics = intrinsicsHolder.`f$0` as AndroidParagraphIntrinsics
                val typefaceResult = (intrinsics.fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve_DPcqOEQ(fontFamily, fontWeight, fontStyleValue, fontSynthesisValue)
                val typeface: Typeface
                // A result that is not `TypefaceResult$Immutable` is wrapped together with the
                // previous `resolvedTypefaces` and stored back on the intrinsics, so each such
                // result is kept in a chain there, and the Typeface is read from the wrapper.
                if (typefaceResult !is `TypefaceResult$Immutable`) {
                    val resolvedTypefaces = intrinsics.resolvedTypefaces
                    val typefaceHolder = MenuHostHelper(typefaceResult, resolvedTypefaces)
                    intrinsics.resolvedTypefaces = typefaceHolder
                    typeface = typefaceHolder.mProviderToLifecycleContainers!! as Typeface
                } else {
                    typeface = typefaceResult.value!! as Typeface
                }
                // The span covers exactly `start` to `end` from the arguments, and it is applied
                // to the captured Spannable in place.
                spannable.setSpan(TypefaceSpan(0, typeface), start, end, 33)
                return unit
            }
            5 -> {
                val map = capturedFirst as Map<*, *>
                val metadataRepo = capturedSecond as MetadataRepo
                val index = first as Int
                val str = second as String
                val navType = third as NavType<*>
                // The argument name must be a key in the map, otherwise `!!` throws. Its value is
                // the list of string forms for that argument.
                val list = map[str]!! as List<*>
                // An argument becomes a path segment only if its NavType is not a collection and
                // the serializer descriptor marks element `index` as required. Everything else
                // becomes a query parameter.
                val paramType = if (navType !is CollectionNavType<*>
                        && !(metadataRepo.mMetadataList as KSerializer<*>).descriptor.isElementOptional(index))
                    `RouteBuilder$ParamType`.PATH else `RouteBuilder$ParamType`.QUERY
                when (paramType) {
                    `RouteBuilder$ParamType`.PATH -> {
                        // A path argument needs exactly one value, so an empty list or several
                        // values throw IllegalArgumentException. For example, the root "profile"
                        // with the list ["7"] becomes "profile/7".
                        if (list.size != 1) {
                            throw IllegalArgumentException("Expected one value for argument " + str + ", found " + list.size + "values instead.")
                        }
                        metadataRepo.mRootNode = (metadataRepo.mRootNode as String) + "/" + (list.first() as String)
                    }
                    `RouteBuilder$ParamType`.QUERY -> {
                        // Each value of a query argument is added separately under the same name,
                        // so a list of three strings yields three query entries, and an empty list
                        // adds none.
                        for (item in list) {
                            metadataRepo.addQuery(str, item as String)
                        }
                    }
                    else -> {
                        `CookieKt$$ExternalSyntheticBUOutline0`.m()
                        return null
                    }
                }
                return unit
            }
            6 -> {
                val listSessionsHandler = capturedFirst as `Agent$$ExternalSyntheticLambda0`
                val request = capturedSecond as ListSessionsRequest
                // Forwards the captured request with the second and third arguments to the
                // handler; the first argument is ignored, and a result that is not a
                // ListSessionsResponse fails the cast.
                return listSessionsHandler.invoke(request, second as List<*>, third as String) as ListSessionsResponse
            }
            // The terminal settings group this id ran stands in TerminalSettingsGroup.
            else -> return null
        }
    }
}
