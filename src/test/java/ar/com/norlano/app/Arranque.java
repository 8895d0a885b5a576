/*
 * Starts the app under Robolectric, the host here: opens the launcher screen and prints the texts
 * it shows, top to bottom. The README's start command runs it; the plain test run leaves it out.
 */
package ar.com.norlano.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        for (String texto : Vistas.textos(inicio)) System.out.println(texto);
    }
}
