/*
 * Encodes the text into a ZXing QR matrix and copies each module, row by row, into an ARGB pixel
 * array that becomes the bitmap.
 */
package ir.sybevex.mukabbir.display

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Renders [text] as a square QR bitmap. */
fun qrBitmap(text: String, size: Int): Bitmap {
    require(size > 0) { "size must be positive, was $size" }
    val hints = mapOf(EncodeHintType.MARGIN to 1)
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    // Dimensions come from the matrix, not from size, because ZXing can return a larger matrix
    // when the code needs more modules.
    val w = matrix.width
    val h = matrix.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val row = y * w
        // Row-major index y * w + x matches the stride w passed to setPixels.
        for (x in 0 until w) pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
}
