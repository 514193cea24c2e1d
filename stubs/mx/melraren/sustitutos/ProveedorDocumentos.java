package mx.melraren.sustitutos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sustituto (no es código de la app): el proveedor de documentos del dispositivo, que el selector
 * del sistema entrega como content://AUTORIDAD/nombre. Sirve los archivos de la carpeta
 * {@link #carpeta}: nombre y tamaño en query, los bytes en openFile.
 */
public class ProveedorDocumentos extends ContentProvider {
  public static final String AUTORIDAD = "mx.melraren.sustitutos.documentos";

  public static File carpeta(Context contexto) {
    File carpeta = new File(contexto.getFilesDir(), "documentos");
    carpeta.mkdirs();
    return carpeta;
  }

  public static Uri uri(String nombre) {
    return new Uri.Builder().scheme("content").authority(AUTORIDAD).appendPath(nombre).build();
  }

  private File archivo(Uri uri) throws FileNotFoundException {
    File archivo = new File(carpeta(getContext()), uri.getLastPathSegment());
    if (!archivo.isFile()) throw new FileNotFoundException(uri.toString());
    return archivo;
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] columnas, String seleccion,
      String[] argumentos, String orden) {
    MatrixCursor cursor = new MatrixCursor(
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    try {
      File archivo = archivo(uri);
      cursor.addRow(new Object[] {archivo.getName(), archivo.length()});
    } catch (FileNotFoundException ausente) {
      // Sin fila: el archivo no existe.
    }
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
    return ParcelFileDescriptor.open(archivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Every URI gets the same fixed type in this stub, whereas Android's DocumentsProvider reports
   * each document's own MIME type.
   */
  @Override public String getType(Uri uri) { return "application/octet-stream"; }

  /**
   * Insert, delete and update do nothing here; DocumentsProvider throws
   * UnsupportedOperationException for all three.
   */
  @Override public Uri insert(Uri uri, ContentValues valores) { return null; }

  @Override public int delete(Uri uri, String seleccion, String[] argumentos) { return 0; }

  @Override public int update(Uri uri, ContentValues valores, String seleccion,
      String[] argumentos) {
    return 0;
  }
}
