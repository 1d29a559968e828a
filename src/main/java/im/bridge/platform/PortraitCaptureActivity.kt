/*
 * Subclasses the barcode library's CaptureActivity unchanged, giving the app its own activity
 * class to declare.
 */
package im.bridge.platform

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
