/*
 * Applies one drag step to a swipe offset instantly, without animating.
 */
package im.bridge.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun chatMessageSwipeSnap(
    swipeX: Animatable<Float, AnimationVector1D>,
    dx: Float,
    swipeLimit: Float,
) {
    // For example, 30 + 50 with a limit of 60 snaps to 60.
    val target = (swipeX.value + dx).coerceIn(0f, swipeLimit)
    swipeX.snapTo(target)
}
