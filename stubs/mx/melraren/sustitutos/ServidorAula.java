package mx.melraren.sustitutos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Sustituto (no es código de la app): el backend del aula, un servidor HTTP en 127.0.0.1 que
 * responde GET /aula/estado?sesion=S con el estado actual de las sesiones que le da su llamador.
 * 401 si la clave Bearer no coincide, 404 si la sesión no existe o X-Gota-Sesion no la nombra.
 */
public final class ServidorAula implements AutoCloseable {
  /** Valores de una sesión; el llamador puede cambiarlos mientras el servidor corre. */
  public static final class Sesion {
    public final String clave;
    public volatile Object aulaActiva = true;
    public volatile Object animaciones = true;
    public volatile Object habilitado = true;

    Sesion(String clave) { this.clave = clave; }
  }

  private final Map<String, Sesion> sesiones = new ConcurrentHashMap<>();
  private final HttpServer servidor;

  public ServidorAula() throws IOException {
    servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    servidor.createContext("/aula/estado", this::responder);
    servidor.start();
  }

  public Sesion agregar(String sesion, String clave) {
    Sesion nueva = new Sesion(clave);
    sesiones.put(sesion, nueva);
    return nueva;
  }

  /** La dirección base que recibe GotaFlotante.mostrar. */
  public String direccion() {
    return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
  }

  private void responder(HttpExchange intercambio) throws IOException {
    String consulta = intercambio.getRequestURI().getRawQuery();
    String id = consulta != null && consulta.startsWith("sesion=") ? consulta.substring(7) : "";
    Sesion sesion = sesiones.get(id);
    byte[] cuerpo = new byte[0];
    int codigo;
    if (sesion == null || !id.equals(intercambio.getRequestHeaders().getFirst("X-Gota-Sesion"))) {
      codigo = 404;
    } else if (!("Bearer " + sesion.clave).equals(
        intercambio.getRequestHeaders().getFirst("Authorization"))) {
      codigo = 401;
    } else {
      codigo = 200;
      try {
        cuerpo = new JSONObject()
            .put("politica", new JSONObject()
                .put("aula_activa", sesion.aulaActiva).put("animaciones", sesion.animaciones))
            .put("perfil", new JSONObject().put("habilitado", sesion.habilitado))
            .toString().getBytes(StandardCharsets.UTF_8);
      } catch (org.json.JSONException imposible) {
        throw new IOException(imposible);
      }
    }
    intercambio.getResponseHeaders().set("Content-Type", "application/json");
    intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
    try (OutputStream salida = intercambio.getResponseBody()) { salida.write(cuerpo); }
  }

  @Override public void close() { servidor.stop(0); }
}
