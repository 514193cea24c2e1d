package mx.melraren.sustitutos;

import android.app.Activity;

/**
 * Sustituto (no es código de la app): la actividad lanzadora del motor que carga este complemento.
 * Aquí es una actividad vacía; la abren el toque en la gotita y la acción "Abrir" del aviso.
 */
public class ActividadAnfitrion extends Activity {}
