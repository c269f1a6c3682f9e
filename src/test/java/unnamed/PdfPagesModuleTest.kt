/*
 * Checks PdfPages against a two-page PDF that PDFBox writes to a temporary file. It covers the
 * page count, cached JPEG rendering, refused pages and addresses, and trimming of the cache.
 */
package unnamed

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PdfPagesModuleTest {
	private val app = RuntimeEnvironment.getApplication()
	private val pdf = startHost(app).getValue("PdfPages")
	private val uri = File.createTempFile("doc", ".pdf").also { file ->
		PDDocument().use { repeat(2) { _ -> it.addPage(PDPage()) }; it.save(file) }
	}.let { "file://${it.path}" }

	private fun render(page: Double, width: Double) = pdf.call("render", listOf(uri, page, width)) as String

	@Test
	fun countsAndRendersCachedJpeg() {
		assertEquals(2, pdf.call("count", listOf(uri)))
		val address = render(1.0, 100.0)
		val file = File(address.removePrefix("file://"))
		val image = ImageIO.read(file)
		// Width held to 200; a 612x792 point page keeps its aspect.
		assertEquals(listOf(200, 258), listOf(image.width, image.height))
		// Backdating the file and rendering again shows that the second render reuses the cached
		// file, since a rewrite would move its modification time.
		file.setLastModified(1000)
		assertEquals(address, render(1.0, 100.0))
		assertEquals(1000, file.lastModified())
	}

	@Test
	fun refusesBadPagesAndAddresses() {
		assertEquals("ERR_PDF_PAGE", codeOf { render(2.0, 300.0) })
		assertEquals("ERR_PDF_PAGE", codeOf { render(-1.0, 300.0) })
		assertEquals("ERR_PDF_URI", codeOf { pdf.call("count", listOf("http://host/doc.pdf")) })
	}

	@Test
	fun trimsOldestPast60MiB() {
		val cache = File(app.cacheDir, "pdf-pages").apply { mkdirs() }
		// This makes files of 40, 15, 10 and 5 MiB, aged 1 to 4 minutes, 70 MiB in all. Deleting
		// only the oldest, the 5 MiB file, would leave 65 MiB. So the 10 MiB file goes too, which
		// leaves 55 MiB plus the new page.
		val old = listOf(40, 15, 10, 5).mapIndexed { age, mib ->
			File(cache, "$mib.jpg").apply {
				RandomAccessFile(this, "rw").use { it.setLength(mib * 1048576L) }
				setLastModified(System.currentTimeMillis() - 60_000L * (age + 1))
			}
		}
		render(0.0, 200.0)
		assertEquals(listOf(true, true, false, false), old.map { it.exists() })
		assertTrue(cache.list()!!.size == 3)
	}
}
