/*
 * Exercises FisicaGotita without Android: a launch from a position with a velocity in px/s, then
 * 16 ms steps of avanzar inside a width × height area, checking rest on the floor, a wall bounce
 * and a zero-size area.
 */
package mx.melraren.flotante;

import static org.junit.Assert.*;

import org.junit.Test;

public class FisicaGotitaTest {
  @Test public void caeYReposaEnElSuelo() {
    FisicaGotita fisica = new FisicaGotita(1f);
    fisica.lanzar(50f, 0f, 0f, -300f);
    // Stops when avanzar returns false or after 600 frames (9.6 s). The upward launch must settle
    // exactly on the floor, y = 300, with x unchanged.
    for (int cuadro = 0; cuadro < 600 && fisica.avanzar(0.016f, 200f, 300f); cuadro++) {}
    assertFalse(fisica.activa());
    assertEquals(50f, fisica.x(), 0f);
    assertEquals(300f, fisica.y(), 0f);
  }

  @Test public void rebotaEnLaPared() {
    FisicaGotita fisica = new FisicaGotita(1f);
    fisica.lanzar(190f, 100f, 2000f, 0f);
    fisica.avanzar(0.016f, 200f, 300f);
    float primera = fisica.x();
    fisica.avanzar(0.016f, 200f, 300f);
    // At 2000 px/s from 190, one 16 ms step would reach 222 with no wall, so the first x must
    // already be back inside 200 and the next step keeps moving left.
    assertTrue(primera < 200f && fisica.x() < primera);
    assertTrue(fisica.impacto() > 0f);
  }

  @Test public void unAreaSinTamanoLaDejaQuieta() {
    FisicaGotita fisica = new FisicaGotita(2f);
    fisica.lanzar(40f, 40f, 900f, -900f);
    // With a zero-size area, avanzar stops at once and the droplet is pinned at (0, 0).
    assertFalse(fisica.avanzar(0.016f, 0f, 0f));
    assertEquals(0f, fisica.x(), 0f);
    assertEquals(0f, fisica.y(), 0f);
  }
}
