/*
 * Checks that the generated R ids resolve, through the app's Resources, to the packaged droplet
 * drawable, the launcher mipmaps and the app name, so a renamed or missing resource fails here.
 */
package mx.melraren.alumno.piloto;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecursosTest {
  @Test public void losIdsDeRNombranLosRecursosEmpaquetados() {
    Resources recursos = RuntimeEnvironment.getApplication().getResources();
    assertEquals("gota_flotante", recursos.getResourceEntryName(R.drawable.gota_flotante));
    assertEquals("app_icon", recursos.getResourceEntryName(R.mipmap.app_icon));
    assertEquals("app_icon_round", recursos.getResourceEntryName(R.mipmap.app_icon_round));
    assertEquals("ic_launcher_background",
        recursos.getResourceEntryName(R.mipmap.ic_launcher_background));
    assertEquals("ic_launcher_foreground",
        recursos.getResourceEntryName(R.mipmap.ic_launcher_foreground));
    // The app name is checked by its string value, not by its entry name.
    assertEquals("Gota Aula", recursos.getString(R.string.app_name));
  }
}
