/*
 * Tests the delivery picker under Robolectric. Each case calls pedir, idles the main looper so the
 * request reaches the activity, then answers the captured ACTION_OPEN_DOCUMENT intent as the user
 * would and polls recoger for the three strings: name, Base64 content and error text. Before every
 * test a 13-byte file is written where the stub provider serves it, and a second provider with no
 * size column checks that an unknown size still respects the limit. Cancelling, a missing picker,
 * a finished activity and a late reply to an old request are covered too.
 */
package mx.melraren.archivos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;

import mx.melraren.sustitutos.ActividadAnfitrion;
import mx.melraren.sustitutos.ProveedorDocumentos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectorEntregaTest {
  private static final String DEMASIADO = "El archivo supera 2 MB.";
  private Activity actividad;

  /** Un proveedor del dispositivo que no informa del tamaño. */
  public static final class ProveedorSinTamano extends ProveedorDocumentos {
    @Override public Cursor query(Uri uri, String[] columnas, String seleccion,
        String[] argumentos, String orden) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {uri.getLastPathSegment()});
      return cursor;
    }
  }

  @Before public void preparar() throws Exception {
    actividad = Robolectric.setupActivity(ActividadAnfitrion.class);
    Robolectric.setupContentProvider(ProveedorDocumentos.class, ProveedorDocumentos.AUTORIDAD);
    Robolectric.setupContentProvider(ProveedorSinTamano.class, "sin.tamano");
    Files.write(new File(ProveedorDocumentos.carpeta(actividad), "tarea.txt").toPath(),
        "Hola, maestra".getBytes("UTF-8"));
  }

  /** Pide el archivo y devuelve lo que se pidió al selector del sistema. */
  private Intent pedir(String id, int tamano) {
    SelectorEntrega.pedir(actividad, id, tamano);
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric removes the intent it returns, so each call yields the intent of its own
    // request.
    return shadowOf(actividad).getNextStartedActivityForResult().intent;
  }

  /** Responde como el usuario en el selector y espera lo que recoge el motor. */
  private String[] elegir(String id, int tamano, Uri uri) throws InterruptedException {
    // The answered intent must be the one just started so Robolectric can match the result to its
    // request.
    shadowOf(actividad).receiveResult(pedir(id, tamano), Activity.RESULT_OK, new Intent().setData(uri));
    String[] resultado = null;
    // Up to 500 rounds of 10 ms (about 5 s), since the chosen file is read off the calling thread;
    // returns null if nothing arrives in time.
    for (int vuelta = 0; vuelta < 500 && resultado == null; vuelta++) {
      Thread.sleep(10);
      resultado = SelectorEntrega.recoger(id);
    }
    return resultado;
  }

  @Test public void entregaUnaVezElArchivoElegido() throws Exception {
    // elegir below calls pedir again for the same id, so the request that gets answered is this
    // second one.
    Intent pedido = pedir("t1", 2 * 1024 * 1024);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
    assertTrue(pedido.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("*/*", pedido.getType());
    // "Hola, maestra" is 13 bytes; in Base64 that is 5 groups of 4 characters, the last padded
    // with "==".
    assertArrayEquals(new String[] {"tarea.txt", "SG9sYSwgbWFlc3RyYQ==", ""},
        elegir("t1", 2 * 1024 * 1024, ProveedorDocumentos.uri("tarea.txt")));
    // A result is handed out only once; a second recoger for the same id gives null.
    assertNull(SelectorEntrega.recoger("t1"));
  }

  @Test public void cancelarDevuelveTresTextosVacios() {
    // There is no polling here: a cancel is expected to be collectable as soon as receiveResult
    // returns.
    shadowOf(actividad).receiveResult(pedir("t2", 100), Activity.RESULT_CANCELED, null);
    assertArrayEquals(new String[] {"", "", ""}, SelectorEntrega.recoger("t2"));
  }

  @Test public void rechazaArchivosInvalidos() throws Exception {
    // Limit 5 against the 13-byte file. t4's provider reports no size, yet the same error is
    // expected, so an unknown size does not bypass the limit.
    assertEquals(DEMASIADO, elegir("t3", 5, ProveedorDocumentos.uri("tarea.txt"))[2]);
    assertEquals(DEMASIADO, elegir("t4", 5, Uri.parse("content://sin.tamano/tarea.txt"))[2]);
    // No row comes back for a missing file, so no display name can be read.
    assertEquals("El archivo elegido no tiene nombre.",
        elegir("t5", 100, ProveedorDocumentos.uri("no-existe.txt"))[2]);
    // A file: URI, not content:, is refused.
    assertEquals("El selector no devolvió un archivo compatible.",
        elegir("t6", 100, Uri.parse("file:///sdcard/tarea.txt"))[2]);
  }

  @Test public void sinSelectorOActividadTerminadaDaError() {
    // With activity checking on, Robolectric fails startActivity when nothing resolves the intent,
    // which stands for a device without a picker.
    shadowOf(actividad.getApplication()).checkActivities(true);
    SelectorEntrega.pedir(actividad, "t7", 100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Android no encontró un selector de archivos.", SelectorEntrega.recoger("t7")[2]);
    // After finish the error is expected at once, without idling the looper.
    actividad.finish();
    SelectorEntrega.pedir(actividad, "t8", 100);
    assertEquals("El selector de archivos no está disponible en este momento.",
        SelectorEntrega.recoger("t8")[2]);
  }

  @Test public void ignoraLaRespuestaTardiaDeUnaSolicitudAnterior() {
    pedir("vieja", 100);
    pedir("nueva", 100);
    // The first request's fragment is found by the "gota-entrega-" prefix plus its id, and a
    // cancel is delivered to it directly. Because a newer request exists, neither id may receive a
    // result.
    actividad.getFragmentManager().findFragmentByTag("gota-entrega-vieja")
        .onActivityResult(1, Activity.RESULT_CANCELED, null);
    assertNull(SelectorEntrega.recoger("nueva"));
    assertNull(SelectorEntrega.recoger("vieja"));
  }
}
