/*
 * Defines the four font resources and connects their accessors. Each init_ function builds a
 * FontResource from an id and a single file path under composeResources. CommonMainFont0 caches
 * that result, and the Res.font extension properties read from the cache. The collector copies the
 * same cached instances into a map keyed by name.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package im.bridge.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("inter_bold", CommonMainFont0.inter_bold)
  map.put("inter_regular", CommonMainFont0.inter_regular)
  map.put("source_serif_bold", CommonMainFont0.source_serif_bold)
  map.put("source_serif_regular", CommonMainFont0.source_serif_regular)
}

internal val Res.font.inter_bold: FontResource
  get() = CommonMainFont0.inter_bold

/**
 * The empty qualifier set makes this file the only unqualified variant; the two -1 values are
 * passed to ResourceItem as given.
 */
internal fun init_inter_bold(): FontResource =
    org.jetbrains.compose.resources.FontResource(
  "font:inter_bold",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/im.bridge.resources/font/inter_bold.ttf", -1, -1),
    )
)

internal val Res.font.inter_regular: FontResource
  get() = CommonMainFont0.inter_regular

internal fun init_inter_regular(): FontResource =
    org.jetbrains.compose.resources.FontResource(
  "font:inter_regular",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/im.bridge.resources/font/inter_regular.ttf", -1, -1),
    )
)

internal val Res.font.source_serif_bold: FontResource
  get() = CommonMainFont0.source_serif_bold

internal fun init_source_serif_bold(): FontResource =
    org.jetbrains.compose.resources.FontResource(
  "font:source_serif_bold",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/im.bridge.resources/font/source_serif_bold.ttf", -1, -1),
    )
)

internal val Res.font.source_serif_regular: FontResource
  get() = CommonMainFont0.source_serif_regular

internal fun init_source_serif_regular(): FontResource =
    org.jetbrains.compose.resources.FontResource(
  "font:source_serif_regular",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/im.bridge.resources/font/source_serif_regular.ttf", -1, -1),
    )
)
