// Device stand-in: Robolectric's PdfRenderer cannot open a file, so these shadows of PdfRenderer
// and PdfRenderer.Page hand on to PDFBox.
package device

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
	@RealObject
	lateinit var realRenderer: PdfRenderer
	lateinit var document: PDDocument

	@Implementation
	fun __constructor__(input: ParcelFileDescriptor) {
		document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
	}

	@Implementation
	fun getPageCount() = document.numberOfPages

	/**
	 * Opens a page even while another is open, whereas Android's PdfRenderer throws
	 * IllegalStateException until the current page is closed.
	 */
	@Implementation
	fun openPage(index: Int): PdfRenderer.Page = Shadow.newInstance(
		PdfRenderer.Page::class.java,
		arrayOf(PdfRenderer::class.java, Int::class.java),
		arrayOf(realRenderer, index)
	)

	@Implementation
	fun close() = document.close()

	@Implements(PdfRenderer.Page::class)
	class ShadowPage {
		lateinit var renderer: ShadowPdfRenderer
		var index = 0

		@Implementation
		fun __constructor__(outer: PdfRenderer, index: Int) {
			renderer = Shadow.extract(outer)
			this.index = index
		}

		private val box get() = renderer.document.getPage(index).mediaBox

		@Implementation
		fun getWidth() = box.width.toInt()

		@Implementation
		fun getHeight() = box.height.toInt()

		/** Draws the whole page scaled to the bitmap, over what the bitmap already holds. */
		@Implementation
		fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
			val width = bitmap.width
			val height = bitmap.height
			val pixels = IntArray(width * height)
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
			val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
			image.setRGB(0, 0, width, height, pixels, 0, width)
			val graphics = image.createGraphics()
			// clip, transform and mode are ignored here, while Android's render applies a given
			// clip and transform.
			PDFRenderer(renderer.document).renderPageToGraphics(index, graphics, width / box.width, height / box.height)
			graphics.dispose()
			image.getRGB(0, 0, width, height, pixels, 0, width)
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
		}

		@Implementation
		fun close() {}
	}
}
