/*
 * The app's home screen and launcher. It lists the site's sections as cards; each site card opens
 * WebActivity on its address tagged by Sitio.app, and the WhatsApp card opens outside the app.
 * Without a session it offers the login card, with one the logout button. The screen is built
 * again in onResume, so coming back from the login shows the session.
 */
package ar.com.norlano.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * La pantalla de inicio, con las secciones del sitio.
 */
public class InicioActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        armar();
    }

    /** Arma la pantalla según haya sesión o no. */
    private void armar() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int m = Ui.dp(this, 18);
        col.setPadding(m, m, m, m);
        boolean sesion = Sitio.haySesion();

        seccion(col, "Mi cuenta");
        if (!sesion) {
            tarjeta(col, "🔑", "Ingresar", Sitio.INGRESAR).putExtra(WebActivity.EXTRA_INGRESO, true);
        }
        tarjeta(col, "📚", "Mis cursos", Sitio.MIS_CURSOS);
        tarjeta(col, "🎓", "Mis certificados", Sitio.MIS_CURSOS)
                .putExtra(WebActivity.EXTRA_BUSCAR, Sitio.BUSCAR_CERTIFICADOS);
        tarjeta(col, "📱", "Aplicaciones", Sitio.APLICACIONES);
        tarjeta(col, "📥", "Descargas", Sitio.DESCARGAS);
        tarjeta(col, "🧾", "Compras", Sitio.COMPRAS);
        tarjeta(col, "🔁", "Suscripciones", Sitio.SUSCRIPCIONES);
        tarjeta(col, "👤", "Mis datos", Sitio.MIS_DATOS);

        seccion(col, "La escuela");
        tarjeta(col, "🌐", "Sitio de la escuela", Sitio.INICIO_SITIO);
        tarjeta(col, "👩‍🏫", "Nosotros", Sitio.NOSOTROS);
        col.addView(Ui.tarjeta(this, "💬", "WhatsApp", null, Ui.WHATSAPP, Ui.BLANCO, Ui.BLANCO,
                v -> WebActivity.abrirAfuera(this, new Intent(Intent.ACTION_VIEW, Uri.parse(Sitio.WHATSAPP)))));

        seccion(col, "Privacidad");
        tarjeta(col, "🔒", "Privacidad", Sitio.PRIVACIDAD);
        tarjeta(col, "🗑", "Borrar cuenta", Sitio.BORRAR_CUENTA);

        if (sesion) {
            // Al terminar de borrar la sesión se vuelve a armar la pantalla, ya sin ella.
            col.addView(Ui.botonGrande(this, "Cerrar sesión", Ui.BLANCO, Ui.VERDE,
                    v -> Sitio.cerrarSesion(this::armar)), Ui.conMargen(this, Ui.MATCH, Ui.WRAP, 18, 0));
        }

        ScrollView desliza = new ScrollView(this);
        desliza.setBackgroundColor(Ui.CREMA);
        desliza.addView(col);
        setContentView(Ui.conBordes(this, desliza));
    }

    private void seccion(LinearLayout col, String titulo) {
        col.addView(Ui.tituloSeccion(this, titulo), Ui.conMargen(this, Ui.MATCH, Ui.WRAP, 8, 14));
    }

    /**
     * Tarjeta que abre una página del sitio, con las etiquetas de la app y su título. Devuelve el
     * Intent que se abrirá, para sumarle extras.
     */
    private Intent tarjeta(LinearLayout col, String icono, String titulo, String url) {
        Intent abrir = new Intent(this, WebActivity.class)
                .putExtra(WebActivity.EXTRA_URL, Sitio.app(url))
                .putExtra(WebActivity.EXTRA_TITULO, titulo);
        col.addView(Ui.tarjeta(this, icono, titulo, null, Ui.BLANCO, Ui.TEXTO, Ui.TEXTO_SUAVE,
                v -> startActivity(abrir)));
        return abrir;
    }
}
