package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.graphics.createBitmap
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import unnamed.ModuleDefinition
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.roundToInt

class PdfPagesModule() : Module() {

    override fun definition() =
        ModuleDefinition {
            Name("PdfPages")

            Function("count") { uri: String ->
                PdfRenderer(openDescriptor(this@PdfPagesModule, uri)).use { it.pageCount }
            }

            Function("render") { uri: String, pageNumber: Int, widthPx: Int ->
                val out = File.createTempFile("pdf_", ".png", File(appContext.cacheDirectory, "pdf_pages").apply { mkdirs() })
                // Only one page render runs at a time per module instance.
                synchronized(lock) {
                    PdfRenderer(openDescriptor(this@PdfPagesModule, uri)).use { renderer ->
                        renderer.openPage(pageNumber).use { page ->
                            val heightPx = (page.height * widthPx.toFloat() / page.width).roundToInt()
                            val bitmap = createBitmap(widthPx, heightPx)
                            // Fills the bitmap with white so areas the page doesn't paint come out
                            // white rather than transparent in the PNG.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                            bitmap.recycle()
                        }
                    }
                }
                "file://${out.absolutePath}"
            }
        }

    // Lock held while a page is rendered
    @JvmField
    val lock = Object()

    companion object {
        @JvmStatic
        @Throws(CodedException::class, FileNotFoundException::class)
        fun openDescriptor(module: PdfPagesModule, address: String): ParcelFileDescriptor {
            val uri = Uri.parse(address)
            // Any scheme other than file or content, including none, throws ERR_PDF_URI.
            val descriptor =
                when (uri.scheme) {
                    "file" ->
                        ParcelFileDescriptor.open(File(uri.path ?: throw CodedException("ERR_PDF_URI", "Bad file address", null)), ParcelFileDescriptor.MODE_READ_ONLY)
                    "content" -> {
                        val context = module.appContext.b.f() ?: throw CodedException("ERR_NO_CONTEXT", "The app isn't ready", null)
                        context.contentResolver.openFileDescriptor(uri, "r") ?: throw CodedException("ERR_PDF_OPEN", "Couldn't open that file", null)
                    }
                    else -> throw CodedException("ERR_PDF_URI", "Only file:// and content:// addresses", null)
                }
            return descriptor
        }
    }
}
