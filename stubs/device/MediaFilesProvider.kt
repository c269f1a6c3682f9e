// Device stand-in: Robolectric has no MediaStore, so this files provider for authority "media"
// indexes the real files under a folder (-Dstorage, else the emulated external storage) into an
// in-memory SQLite table with the DATA column.
package device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

class MediaFilesProvider : ContentProvider() {
	private val files = SQLiteDatabase.create(null)

	override fun onCreate(): Boolean {
		files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, ${MediaStore.MediaColumns.DATA} TEXT)")
		val root = System.getProperty("storage")?.takeIf { it.isNotEmpty() }?.let(::File)
			?: Environment.getExternalStorageDirectory()
		root.walk().filter { it.isFile }.forEach {
			files.insert("files", null, ContentValues().apply { put(MediaStore.MediaColumns.DATA, it.absolutePath) })
		}
		return true
	}

	override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
		files.query("files", projection, selection, args, null, null, order)

	override fun getType(uri: Uri): String? = null
	override fun insert(uri: Uri, values: ContentValues?): Uri? = null
	override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
	override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
