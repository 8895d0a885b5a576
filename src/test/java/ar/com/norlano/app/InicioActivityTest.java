/*
 * The home screen under Robolectric: its cards open the site's sections, the login and WhatsApp,
 * and the session decides between the login card and the logout button.
 */
package ar.com.norlano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test builds a fresh activity with setup(), which runs through onResume. The cards therefore
 * already exist before any touch, and any session state must be in place before the screen is
 * built.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    private InicioActivity inicio() {
        return Robolectric.buildActivity(InicioActivity.class).setup().get();
    }

    /**
     * Builds a new screen, touches the view that shows the text and returns the next Intent the
     * activity started. It returns null if the touch started nothing. The screen is not kept, so
     * this helper fits only checks on the Intent itself.
     */
    private Intent tocar(String texto) {
        InicioActivity inicio = inicio();
        Vistas.tocar(inicio, texto);
        return shadowOf(inicio).getNextStartedActivity();
    }

    @Test
    public void unaTarjetaAbreSuPaginaConEtiquetasYTitulo() {
        Intent abierta = tocar("Descargas");
        assertEquals(WebActivity.class.getName(), abierta.getComponent().getClassName());
        // The expected address shows the tags that Sitio.app adds for a home card: source app,
        // medium inicio and the campaign. They follow a question mark because DESCARGAS carries no
        // query of its own.
        assertEquals(Sitio.DESCARGAS + "?utm_source=app&utm_medium=inicio&utm_campaign=escuela-alimentos",
                abierta.getStringExtra(WebActivity.EXTRA_URL));
        assertEquals("Descargas", abierta.getStringExtra(WebActivity.EXTRA_TITULO));
    }

    @Test
    public void losCertificadosSeBuscanEnMisCursos() {
        Intent abierta = tocar("Mis certificados");
        // The certificates card reuses the courses address. Only the search extra tells the two
        // cards apart, so the address check stops at the question mark where the tags begin.
        assertTrue(abierta.getStringExtra(WebActivity.EXTRA_URL).startsWith(Sitio.MIS_CURSOS + "?"));
        assertEquals(Sitio.BUSCAR_CERTIFICADOS, abierta.getStringExtra(WebActivity.EXTRA_BUSCAR));
    }

    @Test
    public void sinSesionIngresarAbreElLoginEnModoIngreso() {
        Intent abierta = tocar("Ingresar");
        assertTrue(abierta.getStringExtra(WebActivity.EXTRA_URL).startsWith(Sitio.INGRESAR + "?"));
        // The flag comes from the putExtra chained onto the Intent that tarjeta returns. That card
        // is added only when there is no session.
        assertTrue(abierta.getBooleanExtra(WebActivity.EXTRA_INGRESO, false));
    }

    @Test
    public void conSesionCerrarlaBorraLaCookieYVuelveIngresar() {
        // With this cookie set before the screen is built, the test expects haySesion to report a
        // session. The login card is then left out and the logout button is shown.
        CookieManager.getInstance().setCookie(Sitio.BASE, "wordpress_logged_in_abc=1");
        InicioActivity inicio = inicio();
        assertFalse(Vistas.textos(inicio).contains("Ingresar"));
        Vistas.tocar(inicio, "Cerrar sesión");
        // cerrarSesion rebuilds the screen through the armar callback once it finishes. Idling the
        // main looper lets that happen, so the checks below read the new layout.
        ShadowLooper.idleMainLooper();
        assertFalse(Sitio.haySesion());
        assertTrue(Vistas.textos(inicio).contains("Ingresar"));
        assertFalse(Vistas.textos(inicio).contains("Cerrar sesión"));
    }

    @Test
    public void whatsAppAbreElEnlaceAfuera() {
        Intent abierta = tocar("WhatsApp");
        // WhatsApp goes through abrirAfuera with a plain view Intent on the Sitio.WHATSAPP
        // address, not through WebActivity.
        assertEquals(Intent.ACTION_VIEW, abierta.getAction());
        assertEquals(Sitio.WHATSAPP, abierta.getDataString());
    }

    @Test
    public void lasLetrasSalenDeLosAssets() {
        // The test checks only that Ui.letra returns a Typeface other than the platform default.
        assertNotEquals(Typeface.DEFAULT, Ui.letra(RuntimeEnvironment.getApplication()));
    }
}
