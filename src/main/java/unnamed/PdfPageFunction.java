/*
 * Implements two module functions over PDF files, chosen by kind: 0 returns a document's page
 * count, and any other value renders one page to a JPEG in the cache directory and returns its
 * file URI. Both paths open the file through PdfPagesModule.openDescriptor and a PdfRenderer while
 * holding module.lock, so calls that lock the same object never overlap. Rendered pages are named
 * by a hash of path, page and width, so repeated requests reuse the file, and each new render
 * trims the cache folder by total size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import expo.modules.kotlin.exception.CodedException;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class PdfPageFunction implements Function1 {
    /**
     * Selects the branch in invoke: 0 counts pages, and every other value renders a page.
     */
    public final int kind;
    public final PdfPagesModule module;

    public PdfPageFunction(PdfPagesModule pdfPagesModule, int kind) {
        this.kind = kind;
        this.module = pdfPagesModule;
    }

    @Override
    public final Object invoke(Object o) {
        try {
            switch (this.kind) {
                case 0: {
                    // Returns the number of pages of the document.
                    Object[] args = (Object[]) o;
                    String path = (String) args[0];
                    int pageCount;
                    synchronized (module.lock) {
                        ParcelFileDescriptor descriptor = PdfPagesModule.openDescriptor(module, path);
                        try {
                            PdfRenderer renderer = new PdfRenderer(descriptor);
                            try {
                                pageCount = renderer.getPageCount();
                            } catch (Throwable e) {
                                AutoCloseableKt.closeFinally(renderer, e);
                                throw e;
                            }
                            AutoCloseableKt.closeFinally(renderer, null);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(descriptor, e);
                            throw e;
                        }
                        // The descriptor is closed only after the renderer block finishes; on
                        // failure the exception goes to CloseableKt.closeFinally instead and is rethrown.
                        descriptor.close();
                    }
                    // The int is boxed to Integer as the function result.
                    return pageCount;
                }
                default: {
                    // Renders a page to a cached JPEG and returns its file URI.
                    Object[] args = (Object[]) o;
                    // Arguments arrive as Number, so any numeric type is narrowed with intValue
                    // and a fraction is truncated, e.g. 2.9 becomes 2.
                    int requestedWidth = ((Number) args[2]).intValue();
                    int pageIndex = ((Number) args[1]).intValue();
                    String path = (String) args[0];
                    synchronized (module.lock) {
                        // The requested width is coerced into 200 to 2400, and that
                        // result, not the raw request, feeds both the cache key and the bitmap
                        // width.
                        int width = RangesKt.coerceIn(requestedWidth, 200, 2400);
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        // Hashing path, page and width joined by '|' gives one name per
                        // combination, e.g. "doc.pdf|3|800"; changing any of the three makes a new
                        // file, while repeating them reuses it.
                        byte[] digest = messageDigest.digest((path + "|" + pageIndex + "|" + width).getBytes(Charsets.UTF_8));
                        String key = StringsKt.take(ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> String.format("%02x", b)), 32);
                        Context context = module.getAppContext().getReactContext();
                        // This is checked before any file work, so without a context nothing is
                        // read, rendered or deleted.
                        if (context == null) {
                            throw new CodedException("ERR_NO_CONTEXT", "The app isn't ready", null);
                        }
                        File dir = new File(context.getCacheDir(), "pdf-pages");
                        dir.mkdirs();
                        File file = new File(dir, key.concat(".jpg"));
                        // A cached file skips rendering and cleanup and its URI is returned at
                        // once; the check runs under the lock, so two matching calls cannot both
                        // write it.
                        if (!file.exists()) {
                            ParcelFileDescriptor descriptor = PdfPagesModule.openDescriptor(module, path);
                            try {
                                PdfRenderer renderer = new PdfRenderer(descriptor);
                                try {
                                    // Valid indexes run from 0 to count-1; a 5-page file accepts 0
                                    // to 4, while -1 or 5 throws ERR_PDF_PAGE.
                                    if (pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
                                        throw new CodedException("ERR_PDF_PAGE", "No such page", null);
                                    }
                                    PdfRenderer.Page page = renderer.openPage(pageIndex);
                                    try {
                                        // Height keeps the page's aspect ratio: width times page
                                        // height divided by page width, with the product in long
                                        // so it cannot overflow int. For a 612x792 page at width
                                        // 1000, 792000/612 gives 1294 rows, which is then
                                        // coerced into 1 to 6000; a page width below 1 is
                                        // treated as 1.
                                        long scaledHeight = (long) width * page.getHeight();
                                        int pageWidth = page.getWidth();
                                        Bitmap bitmap = Bitmap.createBitmap(width,
                                                RangesKt.coerceIn((int) (scaledHeight / (pageWidth < 1 ? 1 : pageWidth)), 1, 6000),
                                                Bitmap.Config.ARGB_8888);
                                        // Opaque white gives a white background
                                        // wherever the page draws nothing, since JPEG keeps no
                                        // alpha.
                                        bitmap.eraseColor(Color.WHITE);
                                        // Null clip and transform draw the whole page scaled to the
                                        // bitmap.
                                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                                        try {
                                            // JPEG quality is 88 out of 100.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fileOutputStream);
                                        } catch (Throwable e) {
                                            CloseableKt.closeFinally(fileOutputStream, e);
                                            throw e;
                                        }
                                        fileOutputStream.close();
                                        bitmap.recycle();
                                    } catch (Throwable e) {
                                        AutoCloseableKt.closeFinally(page, e);
                                        throw e;
                                    }
                                    AutoCloseableKt.closeFinally(page, null);
                                } catch (Throwable e) {
                                    AutoCloseableKt.closeFinally(renderer, e);
                                    throw e;
                                }
                                AutoCloseableKt.closeFinally(renderer, null);
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(descriptor, e);
                                throw e;
                            }
                            descriptor.close();

                            // The context is read again for the cleanup pass and raises the same
                            // error if it is gone.
                            Context applicationContext = module.getAppContext().getReactContext();
                            if (applicationContext == null) {
                                throw new CodedException("ERR_NO_CONTEXT", "The app isn't ready", null);
                            }
                            File cacheDir = new File(applicationContext.getCacheDir(), "pdf-pages");
                            cacheDir.mkdirs();
                            // listFiles can return null, e.g. on an I/O error, and then cleanup is
                            // skipped.
                            File[] listFiles = cacheDir.listFiles();
                            if (listFiles != null) {
                                Comparator<File> newestFirst =
                                        (first, second) -> Long.compare(second.lastModified(), first.lastModified());
                                if (listFiles.length != 0) {
                                    // Sorting works on a copy of the array; an empty array is not
                                    // sorted and the loop below does nothing.
                                    listFiles = Arrays.copyOf(listFiles, listFiles.length);
                                    ArraysKt.sortWith(listFiles, newestFirst);
                                }
                                List<File> sorted = Arrays.asList(listFiles);
                                // Keep the cache within 60 MiB, deleting the files past that total.
                                long total = 0;
                                for (File cached : sorted) {
                                    total += cached.length();
                                    // The total keeps counting deleted files, so once the newest
                                    // files pass 62,914,560 bytes, every older file is deleted.
                                    // With sizes of 40, 15, 10 and 5 MiB, newest first, the totals
                                    // are 40, 55, 65 and 70, so the last two are removed.
                                    if (total > 60 * 1048576) {
                                        cached.delete();
                                    }
                                }
                            }
                        }
                        return Uri.fromFile(file).toString();
                    }
                }
            }
        } catch (Throwable thrown) {
            // Every exception, checked or not, leaves invoke unchanged through rethrow, since
            // Function1.invoke declares none while MessageDigest and file I/O throw checked ones.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
