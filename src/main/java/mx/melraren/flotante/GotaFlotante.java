/*
 * Shows a draggable floating droplet overlay from a foreground service, but only while a remote
 * status endpoint keeps confirming it. An activity calls mostrar, which validates the server
 * address, key and session, stores the request in a static slot under a lock and starts the
 * service with a request number. onStartCommand claims that request and starts polling: each check
 * runs on one background thread and posts its answer back to the main looper. A positive answer
 * extends a validity window, shows the bubble and schedules the next check and an expiry close.
 * The inner Burbuja view handles taps, drags, long presses and flings, moving the window through
 * the service's shared layout params.
 */
package mx.melraren.flotante;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Servicio tipo burbuja: ambas animaciones salen juntas del permiso fresco del backend. */
public final class GotaFlotante extends Service {
  private static final String CANAL = "gota_flotante";
  private static final String MOSTRAR = "mx.melraren.flotante.MOSTRAR";
  private static final String CERRAR = "mx.melraren.flotante.CERRAR";
  private static final String SOLICITUD = "solicitud";
  private static final int AVISO = 240;
  /**
   * How long one positive check keeps the bubble valid. Checks come every 4 s and each takes at
   * most 3 s, so 4 + 3 = 7 s still lands before this 7.5 s expiry.
   */
  private static final long VIGENCIA_AULA = 7_500L;
  private static final long INTERVALO_VERIFICACION = 4_000L;
  /**
   * Overall budget for one check in consultar, measured from before the connection opens.
   */
  private static final long TIEMPO_CONSULTA = 3_000L;
  /**
   * Body cap of 512 KiB, that is 524288 bytes.
   */
  private static final int MAXIMO_RESPUESTA = 512 * 1024;
  /**
   * Lock for solicitudPendiente and numeroSolicitud, which carry the request from the calling
   * activity to the service through static fields instead of intent extras.
   */
  private static final Object SOLICITUDES = new Object();
  private static VerificacionAula solicitudPendiente;
  /**
   * Raised by each mostrar call; only the intent carrying the latest number may claim the pending
   * request.
   */
  private static int numeroSolicitud;
  /**
   * Published only after the window is added and cleared in onDestroy; it is read from any thread
   * by visible and animacionesPermitidas.
   */
  private static volatile GotaFlotante activa;
  private static volatile boolean ventanaVisible;

  private final Handler reloj = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so checks run one at a time and in order.
   */
  private final ExecutorService red = Executors.newSingleThreadExecutor();
  /**
   * Both runnables are kept as fields so removeCallbacks can cancel these exact instances.
   */
  private final Runnable revisarAula = this::comprobarAula;
  private final Runnable caducarAula = this::cerrar;
  private WindowManager ventanas;
  private WindowManager.LayoutParams ubicacion;
  private Burbuja burbuja;
  private SharedPreferences posicion;
  private AppOpsManager appOps;
  private AppOpsManager.OnOpChangedListener permisoCambiado;
  private VerificacionAula aula;
  /**
   * elapsedRealtime deadline of the current validity window; 0 means not valid.
   */
  private volatile long vigenteHasta;
  /**
   * animar mirrors the animation flag of the last positive answer; agregada records that addView
   * succeeded, so onDestroy only removes a view that was added.
   */
  private volatile boolean animar; private boolean agregada;

  public static boolean tienePermiso(Activity actividad) {
    return actividad != null && Settings.canDrawOverlays(actividad);
  }

  /**
   * Returns true once the settings screen has launched, not once permission is granted; callers
   * must check again with tienePermiso.
   */
  public static boolean solicitarPermiso(Activity actividad) {
    if (actividad == null || actividad.isFinishing() || actividad.isDestroyed()) return false;
    Intent intencion = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + actividad.getPackageName()));
    try {
      actividad.startActivity(intencion);
      return true;
    } catch (RuntimeException inaccesible) {
      return false;
    }
  }

  /**
   * Returns false without starting the service when permission is missing, the activity is ending
   * or the inputs fail validation.
   */
  public static boolean mostrar(Activity actividad, String direccion, String clave, String sesion) {
    if (!tienePermiso(actividad) || actividad.isFinishing() || actividad.isDestroyed()) return false;
    VerificacionAula solicitud = VerificacionAula.desde(direccion, clave, sesion);
    if (solicitud == null) return false;
    // Storing the request and raising the number under one lock keeps the pair consistent; a later
    // call replaces both, so any earlier intent becomes stale.
    int numero; synchronized (SOLICITUDES) { solicitudPendiente = solicitud; numero = ++numeroSolicitud; }
    Intent servicio = new Intent(actividad, GotaFlotante.class)
        .setAction(MOSTRAR).putExtra(SOLICITUD, numero);
    try {
      actividad.startForegroundService(servicio);
      return true;
    } catch (RuntimeException inaccesible) {
      // Clears the slot only if no newer mostrar call has replaced it in the meantime.
      synchronized (SOLICITUDES) { if (solicitudPendiente == solicitud) solicitudPendiente = null; }
      return false;
    }
  }

  /**
   * Example: mostrar runs twice, giving numbers 3 and 4, before the service starts; intent 3 gets
   * null and intent 4 gets the request. The slot is emptied, so a repeated claim with the same
   * number also gets null.
   */
  private static VerificacionAula tomarSolicitud(int numero) {
    synchronized (SOLICITUDES) {
      if (numero != numeroSolicitud) return null;
      VerificacionAula actual = solicitudPendiente;
      solicitudPendiente = null;
      return actual;
    }
  }

  public static void ocultar(Activity actividad) {
    // Emptying the slot first keeps a start intent that is already queued from claiming the
    // request after the stop.
    synchronized (SOLICITUDES) { solicitudPendiente = null; }
    if (actividad != null) actividad.stopService(new Intent(actividad, GotaFlotante.class));
  }

  public static boolean visible() {
    GotaFlotante actual = activa;
    // Both public queries also need the validity window, so they turn false 7.5 s after the last
    // positive answer even before caducarAula runs.
    return ventanaVisible && actual != null && actual.aulaVigente();
  }

  public static boolean animacionesPermitidas() {
    GotaFlotante actual = activa;
    return actual != null && actual.aulaVigente() && actual.animar;
  }

  @Override public IBinder onBind(Intent intencion) { return null; }

  @Override public int onStartCommand(Intent intencion, int bandera, int inicio) {
    String accion = intencion == null ? null : intencion.getAction();
    // Any other action closes the service, including CERRAR from the notification and a null
    // intent.
    if (!MOSTRAR.equals(accion)) { cerrar(); return START_NOT_STICKY; }
    try {
      // startForeground comes before every early return, because a service started with
      // startForegroundService must enter the foreground promptly.
      Notification aviso = crearAviso();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        startForeground(AVISO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else startForeground(AVISO, aviso);
      if (!Settings.canDrawOverlays(this)) { cerrar(); return START_NOT_STICKY; }
      VerificacionAula solicitud = tomarSolicitud(intencion.getIntExtra(SOLICITUD, 0));
      if (solicitud == null) {
        // A stale or already claimed number leaves a running session alone; the service stops only
        // when it holds no session, and stopSelf(inicio) stops only if this is the latest start.
        if (aula == null) stopSelf(inicio);
        return START_NOT_STICKY;
      }
      // Suspending first cancels the old session's timers, and its answer still in flight is then
      // dropped by the identity check in recibirVerificacion.
      suspenderAula();
      aula = solicitud;
      comprobarAula();
    } catch (RuntimeException error) { cerrar(); return START_NOT_STICKY; }
    return START_NOT_STICKY;
  }

  private boolean aulaVigente() { return SystemClock.elapsedRealtime() < vigenteHasta; }

  /**
   * Runs once for a new session and then every 4 s, rescheduled by recibirVerificacion.
   */
  private void comprobarAula() {
    VerificacionAula solicitud = aula;
    if (solicitud == null) return;
    red.execute(() -> {
      Boolean permitido = solicitud.consultar();
      // The answer is handled on the main thread because it touches the view and the Handler
      // timers.
      reloj.post(() -> recibirVerificacion(solicitud, permitido));
    });
  }

  private void recibirVerificacion(VerificacionAula solicitud, Boolean permitido) {
    // Compares identity, so answers for a replaced or suspended session are ignored. A null answer
    // means refusal or failure and closes; TRUE and FALSE both keep the bubble and differ only in
    // animation.
    if (aula != solicitud) return;
    if (permitido == null || !Settings.canDrawOverlays(this)) {
      cerrar(); return;
    }
    vigenteHasta = SystemClock.elapsedRealtime() + VIGENCIA_AULA;
    // Example: animar was true and the answer is false, so cambioAnimacion is true, any flight
    // stops and saves its position, and the redraw freezes the breathing.
    boolean cambioAnimacion = animar != permitido; animar = permitido;
    try {
      if (burbuja == null) crearBurbuja();
      burbuja.setVisibility(View.VISIBLE); ventanaVisible = true;
      if (cambioAnimacion) {
        if (!animar) burbuja.detenerVuelo(true);
        burbuja.invalidate();
      }
    } catch (RuntimeException error) { cerrar(); return; }
    // Each positive answer pushes the expiry 7.5 s forward; if no further positive answer arrives
    // in that time, caducarAula closes the service.
    reloj.removeCallbacks(caducarAula);
    reloj.postDelayed(caducarAula, VIGENCIA_AULA);
    reloj.postDelayed(revisarAula, INTERVALO_VERIFICACION);
  }

  /**
   * The window stays attached but hidden, so a new request can reuse the same bubble.
   */
  private void suspenderAula() {
    aula = null; vigenteHasta = 0L; ventanaVisible = false;
    reloj.removeCallbacks(revisarAula); reloj.removeCallbacks(caducarAula);
    if (burbuja != null) { burbuja.detenerVuelo(true); burbuja.cancelarGesto(); burbuja.setVisibility(View.GONE); }
  }

  /**
   * Suspending before stopSelf makes visible() turn false at once.
   */
  private void cerrar() { suspenderAula(); stopSelf(); }

  private Notification crearAviso() {
    NotificationManager administrador = getSystemService(NotificationManager.class);
    // Runs on every start; creating a channel that already exists with the same values does
    // nothing.
    administrador.createNotificationChannel(new NotificationChannel(
        CANAL, "Gotita flotante", NotificationManager.IMPORTANCE_LOW));
    // The close action sends CERRAR back to this service, and onStartCommand treats it as a close.
    PendingIntent cierre = PendingIntent.getService(this, 1,
        new Intent(this, GotaFlotante.class).setAction(CERRAR),
        PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, CANAL)
        .setSmallIcon(recursoGota() == 0 ? android.R.drawable.ic_menu_info_details : recursoGota())
        .setContentTitle("Gotita flotante").setContentText("Toca para abrir Gota Aula.")
        .setOnlyAlertOnce(true).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE);
    Intent apertura = intentAlumno();
    if (apertura != null) {
      PendingIntent contenido = PendingIntent.getActivity(this, 2, apertura, PendingIntent.FLAG_IMMUTABLE);
      builder.setContentIntent(contenido);
      builder.addAction(new Notification.Action.Builder(null, "Abrir", contenido).build());
    }
    return builder.addAction(new Notification.Action.Builder(null, "Ocultar gotita", cierre).build()).build();
  }

  /**
   * Returns 0 when the app has no drawable by that name, which is why the notification falls back
   * to a system icon.
   */
  private int recursoGota() {
    return getResources().getIdentifier("gota_flotante", "drawable", getPackageName());
  }

  private Intent intentAlumno() {
    Intent apertura = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (apertura != null) apertura.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return apertura;
  }

  /**
   * Tap handler; once the validity window lapses it does nothing.
   */
  private void abrirAlumno() {
    if (!aulaVigente()) return;
    Intent apertura = intentAlumno();
    if (apertura == null) return;
    try {
      startActivity(apertura);
    } catch (RuntimeException inaccesible) {
      // Si Android bloquea el lanzamiento, se ignora.
    }
  }

  private void crearBurbuja() {
    Context contexto = this;
    // On API 30 and above, a window context typed for application overlays on the default display
    // supplies the WindowManager and the view's resources.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Display pantalla = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
      contexto = createDisplayContext(pantalla).createWindowContext(
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }
    ventanas = contexto.getSystemService(WindowManager.class);
    Bitmap arte = BitmapFactory.decodeResource(getResources(), recursoGota());
    // Throws instead of showing an empty window; recibirVerificacion catches it and closes.
    if (arte == null) throw new IllegalStateException("Falta la imagen de la gotita.");
    burbuja = new Burbuja(contexto, arte);
    // An 84 x 96 dp window, 168 x 192 px at density 2.0. Not focusable and not touch modal, so
    // touches outside it reach the apps below.
    ubicacion = new WindowManager.LayoutParams(dp(84), dp(96),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
    // With TOP | LEFT gravity, x and y are offsets from the top left corner, which limites and the
    // saved fractions assume.
    ubicacion.gravity = Gravity.TOP | Gravity.LEFT;
    ubicacion.setTitle("Gotita flotante de Gota Aula");
    posicion = getSharedPreferences(CANAL, MODE_PRIVATE);
    recuperarPosicion();
    ventanas.addView(burbuja, ubicacion); agregada = true; activa = this; ventanaVisible = true;
    appOps = getSystemService(AppOpsManager.class);
    // The callback may arrive off the main thread; posting to the bubble moves the permission
    // recheck onto it.
    permisoCambiado = (operacion, paquete) -> {
      Burbuja actual = this.burbuja;
      if (actual != null) actual.post(() -> { if (!Settings.canDrawOverlays(this)) cerrar(); });
    };
    appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
        getPackageName(), permisoCambiado);
  }

  private int dp(float valor) {
    return Math.round(valor * getResources().getDisplayMetrics().density);
  }

  /**
   * Returns the range the window's top left corner may take: usable size minus window size,
   * floored at 0. Example: 1080 px usable width and a 168 px window give right = 912. On API 30
   * and above, system bars and cutouts are subtracted first.
   */
  private Rect limites() {
    int ancho;
    int alto;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics medidas = ventanas.getCurrentWindowMetrics();
      Rect pantalla = medidas.getBounds();
      Insets barras = medidas.getWindowInsets().getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      ancho = pantalla.width() - barras.left - barras.right;
      alto = pantalla.height() - barras.top - barras.bottom;
    } else {
      DisplayMetrics medidas = new DisplayMetrics();
      ventanas.getDefaultDisplay().getMetrics(medidas);
      ancho = medidas.widthPixels;
      alto = medidas.heightPixels;
    }
    return new Rect(0, 0, Math.max(0, ancho - ubicacion.width),
        Math.max(0, alto - ubicacion.height));
  }

  /**
   * Positions are stored as fractions of that range, so they carry over rotation and size changes.
   * The default x fraction of 0.92 with right = 912 gives x = 839.
   */
  private void recuperarPosicion() {
    Rect maxima = limites();
    ubicacion.x = acotar(Math.round(maxima.right * posicion.getFloat("x", 0.92f)), maxima.right);
    ubicacion.y = acotar(Math.round(maxima.bottom * posicion.getFloat("y", 0.60f)), maxima.bottom);
  }

  /**
   * A zero range saves 0 instead of dividing by zero.
   */
  private void guardarPosicion() {
    Rect maxima = limites();
    posicion.edit()
        .putFloat("x", maxima.right == 0 ? 0f : ubicacion.x / (float) maxima.right)
        .putFloat("y", maxima.bottom == 0 ? 0f : ubicacion.y / (float) maxima.bottom)
        .apply();
  }

  private static int acotar(int valor, int maximo) {
    return Math.max(0, Math.min(valor, maximo));
  }

  private void trasladar(int x, int y) {
    Rect maxima = limites();
    ubicacion.x = acotar(x, maxima.right);
    ubicacion.y = acotar(y, maxima.bottom);
    actualizarVentana();
  }

  /**
   * Flight stops without saving, so the fraction saved earlier is reapplied to the new bounds.
   */
  @Override public void onConfigurationChanged(Configuration nueva) {
    super.onConfigurationChanged(nueva);
    if (burbuja == null) return;
    burbuja.detenerVuelo(false);
    burbuja.cancelarGesto();
    recuperarPosicion();
    actualizarVentana();
  }

  private void actualizarVentana() {
    // If the window can no longer be updated, the whole service closes.
    try { ventanas.updateViewLayout(burbuja, ubicacion); } catch (RuntimeException error) { cerrar(); }
  }

  @Override public void onDestroy() {
    // Timers are cancelled first; shutdownNow then interrupts the worker, and any answer it still
    // posts is dropped because aula is now null.
    suspenderAula();
    red.shutdownNow();
    activa = null;
    if (appOps != null && permisoCambiado != null) appOps.stopWatchingMode(permisoCambiado);
    if (agregada) ventanas.removeViewImmediate(burbuja);
    burbuja = null; stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
  }

  /**
   * Immutable endpoint and credentials for one session, built only through desde.
   */
  private static final class VerificacionAula {
    private final URL estado;
    private final String clave;
    private final String sesion;

    private VerificacionAula(URL estado, String clave, String sesion) {
      this.estado = estado; this.clave = clave; this.sesion = sesion;
    }

    /**
     * Accepts a key of 6 to 256 printable ASCII characters without spaces and a session of 16 to
     * 80 letters, digits, underscores or hyphens. The base must be http or https with path exactly
     * "/", no user info, query or fragment, and a port that is unset or 1 to 65535. Plain http is
     * accepted only for private IPv4 hosts.
     */
    static VerificacionAula desde(String direccion, String clave, String sesion) {
      if (direccion == null || clave == null || !clave.matches("[\\x21-\\x7e]{6,256}")
          || sesion == null || !sesion.matches("[A-Za-z0-9_-]{16,80}")) return null;
      try {
        URI base = URI.create(direccion);
        if (!("http".equals(base.getScheme()) || "https".equals(base.getScheme()))
            || !(ipv4Local(base.getHost()) || dnsHttps(base))
            || !"/".equals(base.getRawPath()) || base.getRawUserInfo() != null
            || base.getRawQuery() != null || base.getRawFragment() != null
            || base.getPort() == 0 || base.getPort() > 65535) return null;
        // Resolving an absolute path keeps the base host and port; the session pattern already
        // limits it to characters that need no URL encoding.
        URL destino = base.resolve("/aula/estado?sesion=" + sesion).toURL();
        return new VerificacionAula(destino, clave, sesion);
      } catch (IllegalArgumentException | IOException error) {
        return null;
      }
    }

    /**
     * Needs at least two dot-separated labels of 1 to 63 characters, the last starting with a
     * letter, so bare names and numeric hosts fail; an authority ending in ":" with an empty port
     * is refused.
     */
    private static boolean dnsHttps(URI base) {
      String anfitrion = base.getHost();
      return "https".equals(base.getScheme()) && anfitrion != null
          && anfitrion.length() <= 253 && !base.getRawAuthority().endsWith(":")
          && anfitrion.matches(
              "(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+"
                  + "[A-Za-z](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    }

    private static boolean ipv4Local(String anfitrion) {
      if (anfitrion == null || !anfitrion.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
      String[] textos = anfitrion.split("\\.");
      int[] partes = new int[4];
      for (int indice = 0; indice < partes.length; indice++) {
        if (textos[indice].length() > 1 && textos[indice].charAt(0) == '0') return false;
        partes[indice] = Integer.parseInt(textos[indice]);
        if (partes[indice] > 255) return false;
      }
      return partes[0] == 127 || partes[0] == 10
          || (partes[0] == 192 && partes[1] == 168)
          || (partes[0] == 172 && partes[1] >= 16 && partes[1] <= 31);
    }

    /**
     * Returns null for any error, a non-200 code, an oversize or late body, or a policy with
     * aula_activa or habilitado not true; otherwise it returns politica.animaciones. Only JSON
     * true counts, so the string "true" reads as false.
     */
    Boolean consultar() {
      long limite = SystemClock.elapsedRealtime() + TIEMPO_CONSULTA;
      HttpURLConnection conexion = null;
      try {
        // No proxy, no redirects and no caches, so the answer must come directly from the
        // configured host.
        conexion = (HttpURLConnection) estado.openConnection(Proxy.NO_PROXY);
        conexion.setInstanceFollowRedirects(false); conexion.setUseCaches(false);
        // Connect and read timeouts bound each blocking call, while limite caps the whole exchange
        // at 3 s and is checked between reads.
        conexion.setConnectTimeout(1_400); conexion.setReadTimeout(1_500);
        conexion.setRequestProperty("Authorization", "Bearer " + clave);
        conexion.setRequestProperty("X-Gota-Sesion", sesion);
        conexion.setRequestProperty("Accept", "application/json");
        conexion.setRequestProperty("Cache-Control", "no-store");
        if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        try (InputStream entrada = conexion.getInputStream();
            ByteArrayOutputStream cuerpo = new ByteArrayOutputStream()) {
          byte[] bloque = new byte[4_096];
          int leido;
          while ((leido = entrada.read(bloque)) != -1) {
            // Size is checked before writing, so the buffer never exceeds 512 KiB.
            if (cuerpo.size() + leido > MAXIMO_RESPUESTA
                || SystemClock.elapsedRealtime() >= limite) return null;
            cuerpo.write(bloque, 0, leido);
          }
          if (SystemClock.elapsedRealtime() >= limite) return null;
          JSONObject respuesta = new JSONObject(new String(
              cuerpo.toByteArray(), StandardCharsets.UTF_8));
          // A missing politica or perfil object throws JSONException, which becomes null.
          JSONObject politica = respuesta.getJSONObject("politica");
          JSONObject perfil = respuesta.getJSONObject("perfil");
          if (!Boolean.TRUE.equals(politica.opt("aula_activa"))
              || !Boolean.TRUE.equals(perfil.opt("habilitado"))) return null;
          return Boolean.TRUE.equals(politica.opt("animaciones"));
        }
      } catch (IOException | JSONException | RuntimeException fallo) {
        return null;
      } finally {
        if (conexion != null) conexion.disconnect();
      }
    }

  }

  /**
   * A tap opens the app, a long press closes the service, and a drag beyond touch slop moves the
   * window; releasing a fast drag can start a fling that moves the window each animation frame.
   */
  private final class Burbuja extends View {
    private final Bitmap arte;
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF destino = new RectF();
    private final Rect origen;
    private final PowerManager energia;
    private final int margenArrastre;
    private final FisicaGotita fisica;
    private VelocityTracker velocidadToque;
    private float toqueX, toqueY;
    private long ultimoMovimiento;
    private int anteriorX, anteriorY;
    private boolean arrastrando, pulsacionLarga;
    private long fotogramaAnterior;
    private Rect limitesVuelo;
    private final Runnable cerrarSiMantiene = this::performLongClick;
    private final Runnable avanzarVuelo = this::avanzarVuelo;

    Burbuja(Context contexto, Bitmap imagen) {
      super(contexto);
      arte = imagen;
      // Draws only a crop of the art, from 18% to 82% across and 18% to 91% down; a 100 x 100
      // bitmap gives the rect (18, 18, 82, 91).
      origen = new Rect(Math.round(imagen.getWidth() * 0.18f), Math.round(imagen.getHeight() * 0.18f),
          Math.round(imagen.getWidth() * 0.82f), Math.round(imagen.getHeight() * 0.91f));
      energia = contexto.getSystemService(PowerManager.class);
      margenArrastre = ViewConfiguration.get(contexto).getScaledTouchSlop();
      fisica = new FisicaGotita(getResources().getDisplayMetrics().density);
      setContentDescription("Gotita de Gota Aula. Toca para abrir, desliza rápido para que rebote o mantén pulsado para ocultarla.");
      setOnClickListener(vista -> abrirAlumno());
      // pulsacionLarga stops the following ACTION_UP from also firing a click.
      setOnLongClickListener(vista -> { pulsacionLarga = true; cerrar(); return true; });
    }

    @Override protected void onDraw(Canvas lienzo) {
      if (!aulaVigente()) return;
      // A sine of uptime with a period of about 2732 ms, since 2π / 0.0023 ≈ 2732.
      float respiracion = animar
          ? (float) Math.sin(SystemClock.uptimeMillis() * 0.0023d) : 0f;
      float impacto = animar ? fisica.impacto() : 0f;
      // Example at a height of 192 px: the top margin is 7.68, breathing moves the art up to ±4.6
      // px, and an impacto value of 1 lowers the top by 23.04 px.
      float margen = getWidth() * (0.045f - (0.035f * impacto));
      float margenSuperior = getHeight() * 0.04f;
      float subida = respiracion * margenSuperior * 0.6f;
      float bajada = getHeight() * 0.12f * impacto;
      destino.set(margen, margenSuperior + subida + bajada,
          getWidth() - margen, getHeight() - margenSuperior + subida);
      lienzo.drawBitmap(arte, origen, destino, pincel);
      // Idle redraws every 85 ms only while animating, outside a flight, shown and with the screen
      // interactive; flight frames redraw on their own.
      if (animar && !fisica.activa() && isShown() && energia.isInteractive())
        postInvalidateDelayed(85);
    }

    @Override protected void onWindowVisibilityChanged(int visibilidad) {
      super.onWindowVisibilityChanged(visibilidad);
      // Once the window is hidden, any flight stops and its position is saved.
      if (visibilidad == VISIBLE) invalidate();
      else if (fotogramaAnterior != 0L) detenerVuelo(true);
    }

    @Override public boolean onTouchEvent(MotionEvent evento) {
      // Returns false outside the validity window, so touches are not consumed.
      if (!aulaVigente()) return false;
      switch (evento.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // A new touch stops any flight and saves where it stopped.
          detenerVuelo(true); cancelarGesto();
          toqueX = evento.getRawX(); toqueY = evento.getRawY();
          // The window position at touch down plus raw screen deltas gives the drag target; raw
          // coordinates are used because the view moves with the window.
          anteriorX = ubicacion.x; anteriorY = ubicacion.y;
          arrastrando = false; pulsacionLarga = false; ultimoMovimiento = 0L;
          velocidadToque = VelocityTracker.obtain();
          registrarToque(evento);
          postDelayed(cerrarSiMantiene, ViewConfiguration.getLongPressTimeout());
          return true;
        case MotionEvent.ACTION_MOVE:
          if (velocidadToque == null) return true;
          registrarToque(evento);
          float dx = evento.getRawX() - toqueX;
          float dy = evento.getRawY() - toqueY;
          // Compares squared distances to avoid a square root; a slop of 16 px gives 256.
          if (!arrastrando && (dx * dx) + (dy * dy) > margenArrastre * margenArrastre) {
            arrastrando = true; removeCallbacks(cerrarSiMantiene);
          }
          if (arrastrando) {
            ultimoMovimiento = evento.getEventTime();
            trasladar(anteriorX + Math.round(dx), anteriorY + Math.round(dy));
          }
          return true;
        case MotionEvent.ACTION_UP:
          if (velocidadToque == null) return true;
          if (arrastrando) {
            guardarPosicion();
            // Flings only if the last drag move was within 100 ms of lifting, so a drag that
            // paused before release just stays put.
            if (animar && evento.getEventTime() - ultimoMovimiento <= 100L) lanzar(evento);
          }
          else if (!pulsacionLarga) performClick();
          cancelarGesto();
          return true;
        case MotionEvent.ACTION_CANCEL:
        // A second finger ends the gesture.
        case MotionEvent.ACTION_POINTER_DOWN:
          if (arrastrando) guardarPosicion();
          cancelarGesto();
          return true;
        default:
          return true;
      }
    }

    @Override public boolean performClick() { return super.performClick(); }

    /**
     * Moves the event into screen coordinates, since view-local ones barely change while the
     * window follows the finger.
     */
    private void registrarToque(MotionEvent evento) {
      MotionEvent global = MotionEvent.obtain(evento);
      global.offsetLocation(evento.getRawX() - evento.getX(), evento.getRawY() - evento.getY());
      velocidadToque.addMovement(global); global.recycle();
    }

    private void lanzar(MotionEvent evento) {
      registrarToque(evento);
      // Velocity in px per second, capped at 2400 dp/s; below 220 dp/s no flight starts.
      velocidadToque.computeCurrentVelocity(1_000, dp(2_400));
      float vx = velocidadToque.getXVelocity();
      float vy = velocidadToque.getYVelocity();
      if (Math.hypot(vx, vy) < dp(220)) return;
      // Bounds are captured once per flight.
      limitesVuelo = limites();
      fisica.lanzar(ubicacion.x, ubicacion.y, vx, vy);
      if (!fisica.activa()) return;
      fotogramaAnterior = System.nanoTime(); postOnAnimation(avanzarVuelo);
    }

    private void avanzarVuelo() {
      if (!aulaVigente() || !animar || !isShown() || !energia.isInteractive()) { detenerVuelo(true); return; }
      long ahora = System.nanoTime();
      // Converts the nanoseconds since the last frame to seconds.
      float segundos = (ahora - fotogramaAnterior) * 0.000000001f;
      fotogramaAnterior = ahora;
      boolean sigue = fisica.avanzar(segundos, limitesVuelo.right, limitesVuelo.bottom);
      int x = Math.round(fisica.x());
      int y = Math.round(fisica.y());
      // Skips the window update when the rounded position has not changed.
      if (ubicacion.x != x || ubicacion.y != y) {
        ubicacion.x = x; ubicacion.y = y; actualizarVentana();
      }
      invalidate();
      if (sigue) postOnAnimation(avanzarVuelo);
      else detenerVuelo(true);
    }

    /**
     * A nonzero fotogramaAnterior marks a flight in progress; rotation and detach pass false so
     * nothing is saved.
     */
    private void detenerVuelo(boolean guardar) {
      if (fotogramaAnterior == 0L) return;
      fotogramaAnterior = 0L; removeCallbacks(avanzarVuelo); fisica.detener();
      if (guardar) guardarPosicion();
      invalidate();
    }

    private void cancelarGesto() {
      removeCallbacks(cerrarSiMantiene);
      if (velocidadToque != null) { velocidadToque.recycle(); velocidadToque = null; }
      arrastrando = false;
    }

    @Override protected void onDetachedFromWindow() {
      detenerVuelo(false); cancelarGesto(); super.onDetachedFromWindow();
    }
  }

}
