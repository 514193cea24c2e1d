/*
 * Lets a caller request one user-chosen file through the system document picker and later poll for
 * its name and Base64 content. pedir records the pending request id in shared static state and
 * adds a fragment that has no view; the fragment launches the picker, and on a result a background
 * thread reads the content URI under a byte limit and stores a three-element result. recoger hands
 * that result over once for the matching id and clears the state. Only one request is tracked at a
 * time: a newer pedir replaces the pending id, so guardar discards results for an older one.
 */
package mx.melraren.archivos;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Selector compatible de Gota de Aula.
 *
 * <p>El sistema concede al usuario acceso temporal de lectura solamente al
 * archivo elegido, sin permisos amplios de almacenamiento.
 */
public final class SelectorEntrega {
  /**
   * Both fields are only touched under the class lock; solicitud is the single id whose results
   * guardar accepts.
   */
  private static String solicitud;
  private static String[] resultados;

  private SelectorEntrega() {}

  /**
   * The old result is cleared before posting to the UI thread, so a recoger call in between
   * returns null rather than a stale result.
   */
  public static void pedir(Activity actividad, String id, int tamano) {
    synchronized (SelectorEntrega.class) {
      solicitud = id;
      resultados = null;
    }
    actividad.runOnUiThread(() -> {
      // A finishing or destroyed activity cannot host the fragment, so an error result is stored
      // right away.
      if (actividad.isFinishing() || actividad.isDestroyed()) {
        error(id, "El selector de archivos no está disponible en este momento.");
        return;
      }
      VentanaSelector ventana = new VentanaSelector();
      Bundle argumentos = new Bundle();
      argumentos.putString("solicitud", id);
      argumentos.putInt("limite", tamano);
      ventana.setArguments(argumentos);
      actividad.getFragmentManager()
          .beginTransaction()
          .add(ventana, "gota-entrega-" + id).commitAllowingStateLoss();
    });
  }

  /**
   * Returns null until a result exists for this id; on success it returns {name, Base64 content,
   * error message} and resets both fields, so a second call for the same id returns null.
   */
  public static synchronized String[] recoger(String id) {
    if (!id.equals(solicitud) || resultados == null) {
      return null;
    }
    String[] devuelto = resultados;
    solicitud = null;
    resultados = null;
    return devuelto;
  }

  /**
   * Results tagged with an id other than the pending one are dropped, for example after a newer
   * pedir has replaced it.
   */
  private static synchronized void guardar(
      String id,
      String nombre,
      String contenido,
      String error) {
    if (!id.equals(solicitud)) {
      return;
    }
    resultados = new String[] { nombre, contenido, error };
  }

  /**
   * Errors carry an empty name and content with a non-empty message; a cancelled pick stores all
   * three empty instead.
   */
  private static void error(String id, String mensaje) {
    guardar(id, "", "", mensaje);
  }

  /**
   * Runs on a background thread. The size is checked first from the SIZE column when the provider
   * reports it, then again while copying, because that column can be absent or null.
   */
  private static void leer(
      ContentResolver resolver,
      Uri uri,
      String id,
      int maximo) {
    try {
      String nombre = null;
      String[] columnas = new String[] {
          OpenableColumns.DISPLAY_NAME,
          OpenableColumns.SIZE
      };
      try (Cursor cursor = resolver.query(uri, columnas, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int indiceNombre = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          if (indiceNombre >= 0) {
            nombre = cursor.getString(indiceNombre);
          }
          int indiceTamano = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (indiceTamano >= 0 && !cursor.isNull(indiceTamano)
              && cursor.getLong(indiceTamano) > maximo) {
            error(id, "El archivo supera 2 MB.");
            return;
          }
        }
      }
      if (nombre == null || nombre.isEmpty()) {
        error(id, "El archivo elegido no tiene nombre.");
        return;
      }
      try (InputStream entrada = resolver.openInputStream(uri)) {
        if (entrada == null) {
          // A null stream is turned into an IOException so it ends in the same error message as
          // other read failures.
          throw new IOException();
        }
        try (ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
          byte[] bloque = new byte[8192];
          int leido;
          while ((leido = entrada.read(bloque)) != -1) {
            // Example: with maximo 1000 and 996 bytes buffered, an 8-byte chunk gives 1004 > 1000,
            // so reading stops before writing it; a file of exactly maximo bytes is accepted.
            if (salida.size() + leido > maximo) {
              error(id, "El archivo supera 2 MB.");
              return;
            }
            salida.write(bloque, 0, leido);
          }
          guardar(
              id,
              nombre,
              Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP),
              "");
        }
      }
    } catch (IOException | RuntimeException fallo) {
      // Provider failures, including runtime ones such as SecurityException thrown by query or
      // openInputStream, all map to one generic message.
      error(id, "No se pudo abrir el archivo seleccionado.");
    }
  }

  /**
   * A fragment with no view that exists only to receive the picker's activity result and then
   * removes itself.
   */
  public static final class VentanaSelector extends Fragment {
    private static final int ELEGIR = 1;

    @Override
    public void onCreate(Bundle guardado) {
      super.onCreate(guardado);
      // A non-null saved state means the fragment is being recreated after the picker was already
      // started, so it does not start another one.
      if (guardado != null) {
        return;
      }
      Intent intencion = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intencion.addCategory(Intent.CATEGORY_OPENABLE);
      intencion.setType("*/*");
      intencion.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        startActivityForResult(intencion, ELEGIR);
      } catch (ActivityNotFoundException | SecurityException fallo) {
        // When no picker can be launched, the error is stored and the fragment removes itself,
        // since no result will arrive.
        error(
            getArguments().getString("solicitud"),
            "Android no encontró un selector de archivos.");
        retirar();
      }
    }

    @Override
    public void onActivityResult(int codigo, int resultado, Intent datos) {
      super.onActivityResult(codigo, resultado, datos);
      if (codigo != ELEGIR) {
        return;
      }
      String id = getArguments().getString("solicitud");
      Uri uri = datos == null ? null : datos.getData();
      if (resultado == Activity.RESULT_OK && uri != null) {
        // Only content URIs are accepted because leer reads through ContentResolver query and
        // openInputStream.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
          error(id, "El selector no devolvió un archivo compatible.");
        } else {
          int maximo = getArguments().getInt("limite");
          ContentResolver resolver = getActivity().getContentResolver();
          // The resolver is obtained here, before retirar detaches the fragment, and reading runs
          // off the UI thread.
          new Thread(() -> leer(resolver, uri, id, maximo), "Gota-Entrega").start();
        }
      } else {
        // Cancellation or a missing URI stores an all-empty result, told apart from errors by its
        // empty message.
        guardar(id, "", "", "");
      }
      retirar();
    }

    private void retirar() {
      // The fragment may already be detached, in which case there is no manager to remove it
      // through.
      if (getFragmentManager() != null) {
        getFragmentManager()
            .beginTransaction()
            .remove(this).commitAllowingStateLoss();
      }
    }
  }
}
