/*
 * Simulates one point bouncing inside the rectangle from (0,0) to (width,height), with gravity
 * toward larger y and all speeds scaled by screen density. lanzar sets position and velocity and
 * activates it; avanzar is then called once per frame with elapsed seconds and the current bounds,
 * splitting the time into substeps. Callers read x(), y() and impacto() between frames and stop
 * when avanzar returns false or detener is called.
 */
package mx.melraren.flotante;

/** Máquina independiente que convierte lanzamientos en movimiento físico. */
final class FisicaGotita {
  /**
   * Frames longer than 0.1 s are truncated, and each substep lasts at most 1/120 s.
   */
  private static final float TIEMPO_MAXIMO = 0.100f;
  private static final float PASO_MAXIMO = 1f / 120f;
  private static final float REBOTE_LATERAL = 0.72f;
  private static final float REBOTE_SUELO = 0.63f;
  private static final float REBOTE_TECHO = 0.57f;

  private final float densidad;
  private float x;
  private float y;
  private float vx;
  private float vy;
  private float impacto;
  private boolean activa;

  FisicaGotita(float densidadPantalla) {
    densidad = Float.isFinite(densidadPantalla) && densidadPantalla > 0f ? densidadPantalla : 1f;
  }

  void lanzar(float posicionX, float posicionY, float velocidadX, float velocidadY) {
    x = finito(posicionX);
    y = finito(posicionY);
    vx = limitarVelocidad(velocidadX);
    vy = limitarVelocidad(velocidadY);
    impacto = 0f;
    activa = true;
  }

  boolean avanzar(float segundos, float anchoMaximo, float altoMaximo) {
    if (!activa || !Float.isFinite(segundos) || segundos <= 0f) return activa;

    float anchoArea = Math.max(0f, finito(anchoMaximo));
    float altoArea = Math.max(0f, finito(altoMaximo));
    x = Math.max(0f, Math.min(x, anchoArea));
    y = Math.max(0f, Math.min(y, altoArea));

    float tiempoAcotado = Math.min(segundos, TIEMPO_MAXIMO);
    // Example: 0.02 s gives ceil(2.4) = 3 substeps of about 0.0067 s each.
    int pasos = (int) Math.ceil(tiempoAcotado / PASO_MAXIMO);
    float paso = tiempoAcotado / pasos;
    for (int indice = 0; indice < pasos && activa; indice++) {
      simular(paso, anchoArea, altoArea);
    }
    return activa;
  }

  private void simular(float paso, float anchoMaximo, float altoMaximo) {
    impacto = Math.max(0f, impacto - paso * 5f);
    // The point rests when it sits on the floor with no vertical speed; a zero-height area always
    // counts as resting.
    boolean apoyada = altoMaximo == 0f || (y >= altoMaximo && vy == 0f);
    if (!apoyada) {
      vy = limitarVelocidad(vy + densidad * 1850f * paso);
      y += vy * paso;
    }

    if (altoMaximo == 0f) {
      vy = 0f;
    } else if (y >= altoMaximo && vy > 0f) {
      y = altoMaximo;
      registrarImpacto(vy);
      // Example with density 2: a 300 downward speed is at least 290, so it bounces back at -189;
      // a speed of 280 stops vertical motion.
      vy = vy >= densidad * 145f ? -vy * REBOTE_SUELO : 0f;
    } else if (y <= 0f && vy < 0f) {
      y = 0f;
      registrarImpacto(-vy);
      vy = -vy * REBOTE_TECHO;
    }

    // Horizontal speed decays by 4.6 per second while resting on the floor and by 0.16 per second
    // in the air.
    vx *= 1f - paso * (apoyada ? 4.6f : 0.16f);
    x += vx * paso;
    if (anchoMaximo == 0f) {
      x = 0f;
      vx = 0f;
    } else if ((x <= 0f && vx < 0f) || (x >= anchoMaximo && vx > 0f)) {
      x = vx < 0f ? 0f : anchoMaximo;
      registrarImpacto(Math.abs(vx));
      vx = -vx * REBOTE_LATERAL;
    }

    // Speeds under 12 times density are zeroed, but deactivation waits until impacto, which falls
    // by 5 per second, reaches zero, so a full impact of 1 fades over 0.2 s first.
    if (y == altoMaximo && vy == 0f && Math.abs(vx) < densidad * 12f) {
      vx = 0f;
      if (impacto == 0f) activa = false;
    }
  }

  private void registrarImpacto(float velocidad) {
    // Impact strength is the speed divided by 1250 times density, capped at 1, and only ever
    // raised here.
    impacto = Math.max(impacto, Math.min(1f, velocidad / (densidad * 1250f)));
  }

  /**
   * Speeds are clamped to plus or minus 2600 times density, and non-finite input becomes zero.
   */
  private float limitarVelocidad(float velocidad) {
    float tope = densidad * 2600f;
    return Math.max(-tope, Math.min(finito(velocidad), tope));
  }

  private static float finito(float valor) { return Float.isFinite(valor) ? valor : 0f; }

  float x() { return x; }
  float y() { return y; }
  float impacto() { return impacto; }
  boolean activa() { return activa; }
  void detener() { vx = 0f; vy = 0f; impacto = 0f; activa = false; }
}
