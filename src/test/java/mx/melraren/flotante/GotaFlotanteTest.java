/*
 * Drives the floating droplet service under Robolectric against a live local ServidorAula. mostrar
 * validates its inputs and requests the service, the helper starts it as Android would, and the
 * tests poll while advancing the main looper until the droplet shows or the service stops itself.
 * The overlay view is found among the window manager's views by its TYPE_APPLICATION_OVERLAY type,
 * and its position is saved in the "gota_flotante" preferences as fractions of the free range.
 * Tests change the session's volatile fields on the server to alter what the next status poll
 * returns.
 */
package mx.melraren.flotante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import mx.melraren.sustitutos.ActividadAnfitrion;
import mx.melraren.sustitutos.ServidorAula;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GotaFlotanteTest {
  private static final String SESION = "sesion_de_prueba-01";
  private static final String CLAVE = "clave-secreta";
  private ServidorAula servidor;
  private ServidorAula.Sesion estado;
  private Application aplicacion;
  private Activity actividad;
  private ServiceController<GotaFlotante> servicio;

  /**
   * Each test gets a fresh server on a random loopback port, a session with all three flags true,
   * and the overlay permission granted.
   */
  @Before public void preparar() throws Exception {
    servidor = new ServidorAula();
    estado = servidor.agregar(SESION, CLAVE);
    aplicacion = RuntimeEnvironment.getApplication();
    actividad = Robolectric.setupActivity(ActividadAnfitrion.class);
    ShadowSettings.setCanDrawOverlays(true);
  }

  @After public void terminar() {
    // servicio is null when destruir already ran or no service was started.
    if (servicio != null) servicio.destroy();
    servidor.close();
  }

  /** Lo que hace el motor y Android: mostrar, y el servicio pedido arranca y consulta el aula. */
  private View mostrar(String clave) throws InterruptedException {
    assertTrue(GotaFlotante.mostrar(actividad, servidor.direccion(), clave, SESION));
    Intent pedido = shadowOf(aplicacion).getNextStartedService();
    // startCommand(0, 1) means flags 0 and start id 1; the notification replay later uses start id
    // 2.
    servicio = Robolectric.buildService(GotaFlotante.class, pedido).create().startCommand(0, 1);
    // Waits for either outcome, since the denial tests expect the service to stop itself without
    // showing anything.
    esperar(() -> GotaFlotante.visible() || detenido());
    return burbuja();
  }

  private void esperar(BooleanSupplier listo) throws InterruptedException {
    // Each round sleeps 10 ms of real time for the HTTP reply and advances the looper clock by 10
    // ms; 500 rounds is about 5 s.
    for (int vuelta = 0; vuelta < 500 && !listo.getAsBoolean(); vuelta++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  private boolean detenido() { return shadowOf(servicio.get()).isStoppedBySelf(); }

  /** Como Android tras stopService o stopSelf. */
  private void destruir() {
    // After destroy the overlay must be gone and visible() false, which checks the service's
    // teardown.
    servicio.destroy();
    servicio = null;
    assertNull(burbuja());
    assertFalse(GotaFlotante.visible());
  }

  /** La vista que el servicio puso sobre las demás apps, o null. */
  private View burbuja() {
    for (View vista : ((ShadowWindowManagerImpl) Shadow.extract(
        aplicacion.getSystemService(WindowManager.class))).getViews()) {
      // The host activity's own windows are listed too; only the overlay type picks out the
      // droplet.
      if (ubicacion(vista).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return vista;
    }
    return null;
  }

  private static WindowManager.LayoutParams ubicacion(View vista) {
    return (WindowManager.LayoutParams) vista.getLayoutParams();
  }

  private static void tocar(View vista, int accion, long tiempo, float x, float y) {
    // Every event shares down time 0 and gets its own event time, so durations between events set
    // tap, long press and fling speed.
    MotionEvent evento = MotionEvent.obtain(0L, tiempo, accion, x, y, 0);
    vista.dispatchTouchEvent(evento);
    evento.recycle();
  }

  private Intent accion(String titulo) {
    for (Notification.Action accion : shadowOf(servicio.get()).getLastForegroundNotification().actions) {
      // The saved intent is the one wrapped in the PendingIntent, so a test can replay the action.
      if (titulo.contentEquals(accion.title)) return shadowOf(accion.actionIntent).getSavedIntent();
    }
    // An absent action fails with its title as the message.
    throw new AssertionError(titulo);
  }

  private SharedPreferences posicion() {
    return aplicacion.getSharedPreferences("gota_flotante", Context.MODE_PRIVATE);
  }

  @Test public void pidePermisoParaDibujarEncima() {
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(GotaFlotante.tienePermiso(actividad));
    assertTrue(GotaFlotante.solicitarPermiso(actividad));
    Intent ajustes = shadowOf(actividad).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajustes.getAction());
    assertEquals("package:mx.melraren.alumno.piloto", ajustes.getDataString());
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(GotaFlotante.tienePermiso(actividad));
    // With activity checking on, nothing handles the settings intent, so the request is expected
    // to fail; it must also fail once the activity is finishing.
    shadowOf(aplicacion).checkActivities(true);
    assertFalse(GotaFlotante.solicitarPermiso(actividad));
    actividad.finish();
    assertFalse(GotaFlotante.solicitarPermiso(actividad));
  }

  @Test public void muestraLaGotitaYRevisaElAulaCadaCuatroSegundos() throws Exception {
    View burbuja = mostrar(CLAVE);
    assertNotNull(burbuja);
    assertEquals(View.VISIBLE, burbuja.getVisibility());
    assertTrue(GotaFlotante.visible());
    assertTrue(GotaFlotante.animacionesPermitidas());
    estado.animaciones = false;
    // Advancing 4 s triggers the next status poll, which now reports animaciones false; esperar
    // then waits for that reply.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    esperar(() -> !GotaFlotante.animacionesPermitidas());
    assertFalse(GotaFlotante.animacionesPermitidas());
    assertTrue(GotaFlotante.visible());
  }

  @Test public void seOcultaConOcultarConElAvisoYConPulsacionLarga() throws Exception {
    mostrar(CLAVE);
    GotaFlotante.ocultar(actividad);
    // Robolectric records the stop request but does not destroy the service, hence destruir.
    assertEquals(GotaFlotante.class.getName(),
        shadowOf(aplicacion).getNextStoppedService().getComponent().getClassName());
    destruir();

    mostrar(CLAVE);
    // Replays the notification's "Ocultar gotita" intent as a second start command.
    servicio.withIntent(accion("Ocultar gotita")).startCommand(0, 2);
    assertTrue(detenido());
    destruir();

    View burbuja = mostrar(CLAVE);
    tocar(burbuja, MotionEvent.ACTION_DOWN, 0L, 40f, 40f);
    // A press held 1 s with no release counts as a long press and must stop the service.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(detenido());
    assertFalse(GotaFlotante.visible());
    destruir();
  }

  @Test public void tocarYAbrirLlevanALaActividadDeLaApp() throws Exception {
    View burbuja = mostrar(CLAVE);
    tocar(burbuja, MotionEvent.ACTION_DOWN, 0L, 40f, 40f);
    // A 50 ms tap without movement opens the host activity, the same component the notification's
    // "Abrir" action targets.
    tocar(burbuja, MotionEvent.ACTION_UP, 50L, 40f, 40f);
    Intent abierta = shadowOf(aplicacion).getNextStartedActivity();
    assertEquals(ActividadAnfitrion.class.getName(), abierta.getComponent().getClassName());
    assertEquals(abierta.getComponent(), accion("Abrir").getComponent());
  }

  @Test public void arrastraDentroDeLaPantallaYRecuerdaLaPosicion() throws Exception {
    // Pantalla de 320×470 px y gotita de 84×96: la esquina va de (0,0) a (236,374).
    View burbuja = mostrar(CLAVE);
    assertEquals(217, ubicacion(burbuja).x);
    tocar(burbuja, MotionEvent.ACTION_DOWN, 0L, 40f, 40f);
    // The finger moves by (+1000, -100): x is clamped at the right edge, 236. The release comes
    // 200 ms after the last move, so no throw is expected.
    tocar(burbuja, MotionEvent.ACTION_MOVE, 100L, 1040f, -60f);
    tocar(burbuja, MotionEvent.ACTION_UP, 300L, 1040f, -60f);
    assertEquals(236, ubicacion(burbuja).x);
    assertEquals(124, ubicacion(burbuja).y);
    // Saved as fractions of the range: x = 236 / 236 = 1, y = 124 / 374 ≈ 0.3316.
    assertEquals(1f, posicion().getFloat("x", 0f), 0f);
    assertEquals(124f / 374f, posicion().getFloat("y", 0f), 1e-6f);

    // In landscape the screen is 470 × 320, so the range becomes 0..386 by 0..224: x = 1 × 386, y
    // = 0.3316 × 224 ≈ 74.3, rounded to 74.
    RuntimeEnvironment.setQualifiers("+land");
    servicio.get().onConfigurationChanged(aplicacion.getResources().getConfiguration());
    assertEquals(470 - 84, ubicacion(burbuja).x);
    assertEquals(Math.round(224 * 124f / 374f), ubicacion(burbuja).y);
  }

  @Test public void unLanzamientoRapidoRebotaYReposaEnElSuelo() throws Exception {
    // Los cuadros siguen el reloj del looper, y la física el tiempo real.
    ShadowChoreographer.setPaused(true);
    View burbuja = mostrar(CLAVE);
    tocar(burbuja, MotionEvent.ACTION_DOWN, 0L, 40f, 40f);
    // Steps of -30 px in x and -10 px in y every 10 ms, about 3000 px/s left and 1000 px/s up,
    // make a fast throw.
    tocar(burbuja, MotionEvent.ACTION_MOVE, 10L, 10f, 30f);
    tocar(burbuja, MotionEvent.ACTION_MOVE, 20L, -20f, 20f);
    tocar(burbuja, MotionEvent.ACTION_UP, 30L, -50f, 10f);
    assertEquals(157, ubicacion(burbuja).x);
    // The droplet has landed once the saved y fraction is exactly 1, meaning y = 374. x must have
    // moved on from the release point.
    esperar(() -> posicion().getFloat("y", 0f) == 1f);
    assertEquals(374, ubicacion(burbuja).y);
    assertNotEquals(157, ubicacion(burbuja).x);
  }

  @Test public void rechazaEntradasInvalidas() {
    String local = servidor.direccion();
    // Each row breaks one rule the test expects: plain http to a non-loopback host (even a numeric
    // one), a leading-zero address, a path beyond "/", user info, a query, a 5-character key or
    // session, a key with spaces, or a session with dots.
    String[][] malas = {
        {"http://aula.ejemplo.mx/", CLAVE, SESION}, {"http://203.0.113.5/", CLAVE, SESION},
        {"http://010.0.0.1/", CLAVE, SESION}, {"https://aula.ejemplo.mx/api/", CLAVE, SESION},
        {"https://yo@aula.ejemplo.mx/", CLAVE, SESION}, {local + "?x=1", CLAVE, SESION},
        {local, "corta", SESION}, {local, "clave con espacios", SESION},
        {local, CLAVE, "corta"}, {local, CLAVE, "sesion.con.puntos.no"}};
    for (String[] mala : malas) {
      assertFalse(String.join(" ", mala), GotaFlotante.mostrar(actividad, mala[0], mala[1], mala[2]));
    }
    // None of the rejected calls may request the service.
    assertNull(shadowOf(aplicacion).getNextStartedService());
    // https to a remote host is accepted.
    assertTrue(GotaFlotante.mostrar(actividad, "https://aula.ejemplo.mx/", CLAVE, SESION));
  }

  @Test public void lasRespuestasDeNegacionCierranLaGotita() throws Exception {
    // A wrong key gets 401, and the service must stop itself without ever showing the overlay.
    assertNull(mostrar("clave-equivocada"));
    assertTrue(detenido());
    destruir();
    // The string "true" instead of a JSON boolean must also count as a denial.
    estado.aulaActiva = "true";
    assertNull(mostrar(CLAVE));
    assertTrue(detenido());
    destruir();
    estado.aulaActiva = true;
    estado.habilitado = false;
    assertNull(mostrar(CLAVE));
    assertTrue(detenido());
  }

  @Test public void sinRespuestaDentroDeLaVigenciaSeCierra() throws Exception {
    mostrar(CLAVE);
    assertTrue(GotaFlotante.visible());
    // El backend no contesta la siguiente consulta hasta que termine la prueba.
    CountDownLatch contestar = new CountDownLatch(1);
    // Building the reply calls toString on this value, so the server's handler blocks and the next
    // poll gets no answer.
    estado.habilitado = new Object() {
      @Override public String toString() {
        try { contestar.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return "true";
      }
    };
    try {
      // 7.5 s of looper time with no answer must hide the droplet and stop the service.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_500));
      assertFalse(GotaFlotante.visible());
      assertTrue(detenido());
    } finally {
      // Releases the blocked handler even when an assertion fails.
      contestar.countDown();
    }
  }
}
