/*
 * Caches the four font resources as lazy properties: each is built by its init_ function on first
 * read and reused afterwards.
 */
package im.bridge.resources

import org.jetbrains.compose.resources.FontResource

internal object CommonMainFont0 {
  public val inter_bold: FontResource by 
      lazy { init_inter_bold() }

  public val inter_regular: FontResource by 
      lazy { init_inter_regular() }

  public val source_serif_bold: FontResource by 
      lazy { init_source_serif_bold() }

  public val source_serif_regular: FontResource by 
      lazy { init_source_serif_regular() }
}
