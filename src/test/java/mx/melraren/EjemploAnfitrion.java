/*
 * Walks through the two services a host engine's scripts call, printing each result rather than
 * asserting it. It first registers a session on a local classroom server, then checks and requests
 * the overlay permission, grants it, shows the droplet, starts the requested service by hand and
 * polls until it is visible, then hides it. Next it writes a file into the stub document
 * provider's folder, requests a delivery, answers the system picker with that file, and polls
 * until the delivery can be collected.
 */
package mx.melraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mx.melraren.archivos.SelectorEntrega;
import mx.melraren.flotante.GotaFlotante;
import mx.melraren.sustitutos.ActividadAnfitrion;
import mx.melraren.sustitutos.ProveedorDocumentos;
import mx.melraren.sustitutos.ServidorAula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * Ejemplo: la parte del motor anfitrión (las llamadas de sus scripts), bajo Robolectric.
 * Se arranca con: mvn -B test -Dtest=EjemploAnfitrion
 */
@RunWith(RobolectricTestRunner.class)
public class EjemploAnfitrion {
  private static final String SESION = "sesion-de-ejemplo-0001";
  private static final String CLAVE = "clave-de-ejemplo";

  @Test public void ejemplo() throws Exception {
    // try-with-resources stops the local HTTP server even if a step throws.
    try (ServidorAula servidor = new ServidorAula()) {
      servidor.agregar(SESION, CLAVE);
      Activity actividad = Robolectric.setupActivity(ActividadAnfitrion.class);
      System.out.println("tienePermiso: " + GotaFlotante.tienePermiso(actividad));
      System.out.println("solicitarPermiso: " + GotaFlotante.solicitarPermiso(actividad));
      ShadowSettings.setCanDrawOverlays(true); // El usuario lo concede en Ajustes.
      // Passes the server's loopback base address with the same key and session registered above,
      // so the service's status polls get a 200 reply.
      boolean mostrada = GotaFlotante.mostrar(actividad, servidor.direccion(), CLAVE, SESION);
      // Android arranca el servicio pedido; Robolectric no lo hace solo.
      ServiceController<GotaFlotante> servicio = Robolectric.buildService(GotaFlotante.class,
          shadowOf(actividad.getApplication()).getNextStartedService()).create().startCommand(0, 1);
      // Polls for up to 300 rounds of 10 ms (about 3 s), running queued main-looper work each
      // round so the service's posted work can finish.
      for (int vuelta = 0; vuelta < 300 && !GotaFlotante.visible(); vuelta++) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
      System.out.println("mostrar: " + mostrada + ", visible: " + GotaFlotante.visible()
          + ", animaciones: " + GotaFlotante.animacionesPermitidas());
      // Robolectric only records the stop request, so the controller is destroyed explicitly to
      // run the service's teardown.
      GotaFlotante.ocultar(actividad);
      servicio.destroy();
      System.out.println("tras ocultar, visible: " + GotaFlotante.visible());

      Robolectric.setupContentProvider(ProveedorDocumentos.class, ProveedorDocumentos.AUTORIDAD);
      Files.write(new File(ProveedorDocumentos.carpeta(actividad), "tarea.txt").toPath(),
          "Mi tarea de ciencias.".getBytes(StandardCharsets.UTF_8));
      // The third argument is the size limit: 2 * 1024 * 1024 = 2,097,152 bytes, far above the
      // 21-byte file written above.
      SelectorEntrega.pedir(actividad, "entrega-1", 2 * 1024 * 1024);
      shadowOf(Looper.getMainLooper()).idle();
      // El usuario elige el archivo en el selector del sistema.
      shadowOf(actividad).receiveResult(shadowOf(actividad).getNextStartedActivityForResult().intent,
          Activity.RESULT_OK, new Intent().setData(ProveedorDocumentos.uri("tarea.txt")));
      String[] entrega = null;
      // recoger gives null until the picked file has been read, so it is polled for up to about 3
      // s.
      for (int vuelta = 0; vuelta < 300 && entrega == null; vuelta++) {
        Thread.sleep(10);
        entrega = SelectorEntrega.recoger("entrega-1");
      }
      // The result holds the name at [0], the Base64 content at [1] and the error text at [2],
      // empty on success. Only the first 16 Base64 characters are printed.
      System.out.println("entrega: nombre=" + entrega[0] + ", error=\"" + entrega[2]
          + "\", contenido (" + entrega[1].length() + " en Base64): "
          + entrega[1].substring(0, Math.min(16, entrega[1].length())) + "...");
    }
  }
}
