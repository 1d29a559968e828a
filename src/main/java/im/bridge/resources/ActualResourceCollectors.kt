/*
 * Lazily builds a name-to-resource map for each resource kind on Res, each exposed as a read-only
 * Map. The drawable, string, string-array and plural maps stay empty. The font map is filled by
 * _collectCommonMainFont0Resources the first time it is read.
 */
@file:OptIn(InternalResourceApi::class)

package im.bridge.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  mutableMapOf<String, DrawableResource>()
}

@ExperimentalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
  mutableMapOf<String, StringResource>()
}

@ExperimentalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}

@ExperimentalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
}

@ExperimentalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
  val map = mutableMapOf<String, FontResource>()
  // Because filling runs inside the lazy block, the collector runs only on first access, and later
  // reads return the same map.
  _collectCommonMainFont0Resources(map)
  map
}
