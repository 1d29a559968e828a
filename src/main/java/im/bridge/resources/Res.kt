/*
 * Root object for resource access: both functions prefix a relative path with this package's
 * composeResources directory before reading bytes or resolving a URI. The empty nested objects act
 * as receivers for extension properties such as Res.font.inter_bold.
 */
package im.bridge.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(InternalResourceApi::class)
internal object Res {
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray = 
      org.jetbrains.compose.resources.readResourceBytes("composeResources/im.bridge.resources/$path")

  @ExperimentalResourceApi
  public fun getUri(path: String): String = 
      org.jetbrains.compose.resources.getResourceUri("composeResources/im.bridge.resources/$path")

  internal object array

  internal object drawable

  internal object font

  internal object plurals

  internal object string
}
