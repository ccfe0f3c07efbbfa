/*
 * Decodes an image from a content URI by opening a fresh stream three times: once for bounds only,
 * once for a subsampled decode, and once for the Exif orientation. A single matrix then carries
 * both rotation and down-scaling, so at most one extra bitmap is created. The result is null if
 * the size cannot be read or the decode yields nothing.
 */
package de.welranex.wlanheatmap

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import kotlin.math.max

/** Laedt ein Foto speichersparend, richtet es anhand der Exif-Rotation aus und skaliert es auf maxEdge. */
object PhotoLoader {
    fun load(cr: ContentResolver, uri: Uri, maxEdge: Int): Bitmap? {
        // Erst nur die Groesse bestimmen (ohne Bilddaten anzufassen).
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Subsampling doubles only while the long edge still exceeds twice maxEdge. For example,
        // 4000 px with maxEdge 1000 gives sample 2 and a 2000 px decode, which the matrix later
        // halves.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxEdge * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val src = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null

        val m = Matrix()
        var orientation = ExifInterface.ORIENTATION_NORMAL
        try {
            // Unreadable Exif data or a missing stream both fall back to normal orientation.
            orientation = cr.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) { /* ohne lesbare Exif-Daten bleibt das Bild unrotiert */ }
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        }
        val longEdge = max(src.width, src.height)
        // The exact scale to maxEdge is applied after the rotation. The long edge is the same
        // before and after rotating, so the factor is unaffected.
        if (longEdge > maxEdge) m.postScale(maxEdge.toFloat() / longEdge, maxEdge.toFloat() / longEdge)
        return if (m.isIdentity) src else Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }
}
