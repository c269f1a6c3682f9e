package unnamed

import android.net.Uri
import android.os.ParcelFileDescriptor
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileNotFoundException

class PdfPagesModule() : Module() {

    override fun definition() =
        ModuleDefinition {
            Name("PdfPages")

            Function("count") { uri: String ->
                PdfPageFunction(this@PdfPagesModule, 0).invoke(arrayOf<Any>(uri))
            }

            Function("render") { uri: String, pageNumber: Int, widthPx: Int ->
                PdfPageFunction(this@PdfPagesModule, 1).invoke(arrayOf<Any>(uri, pageNumber, widthPx))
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
                        val context = module.appContext.reactContext ?: throw CodedException("ERR_NO_CONTEXT", "The app isn't ready", null)
                        context.contentResolver.openFileDescriptor(uri, "r") ?: throw CodedException("ERR_PDF_OPEN", "Couldn't open that file", null)
                    }
                    else -> throw CodedException("ERR_PDF_URI", "Only file:// and content:// addresses", null)
                }
            return descriptor
        }
    }
}
