/*
 * Holds the site's fixed addresses and the rules the app applies to them: which URLs belong to the
 * site, the shop, private pages or an allowed outside host. It also adds utm tags to URLs and
 * reads or clears the WebView session. Every member is static and the class cannot be
 * instantiated. Both tagging helpers end in conEtiqueta, while sePuedeCompartir combines
 * esDelSitio and esDeTienda with its own list of private path prefixes. Session checks and logout
 * go through the shared CookieManager singleton, so they see the same cookies the app's WebViews
 * use.
 */
package ar.com.norlano.app;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.util.Locale;

/**
 * Reglas y direcciones del sitio.
 */
final class Sitio {

    /* Direcciones de las pantallas. */
    static final String BASE = "https://sitio-escuela.example";
    static final String INICIO_SITIO = "https://sitio-escuela.example/";
    static final String INGRESAR = "https://sitio-escuela.example/mi-cuenta/";
    static final String APLICACIONES = "https://sitio-escuela.example/mi-cuenta/ena-access/";
    static final String MIS_CURSOS = "https://sitio-escuela.example/perfil-2/";
    static final String DESCARGAS = "https://sitio-escuela.example/mi-cuenta/descargas/";
    static final String COMPRAS = "https://sitio-escuela.example/mi-cuenta/pedidos/";
    static final String SUSCRIPCIONES = "https://sitio-escuela.example/mi-cuenta/suscripciones/";
    static final String MIS_DATOS = "https://sitio-escuela.example/mi-cuenta/editar-cuenta/";
    static final String NOSOTROS = "https://sitio-escuela.example/equipo-docente/";
    static final String PRIVACIDAD = "https://sitio-escuela.example/app/privacidad/";
    /**
     * The fragment is appended to the privacy address, so this points at the borrar-cuenta anchor
     * of that same page.
     */
    static final String BORRAR_CUENTA = PRIVACIDAD + "#borrar-cuenta";
    static final String WHATSAPP = "https://wa.me/5491100000000";

    /* Parte de la dirección para buscar certificados. */
    static final String BUSCAR_CERTIFICADOS = "/certificados/";

    /* Dominios de afuera que se permiten, con sus subdominios. */
    static final String[] HOSTS_PERMITIDOS = {"heyzine.com"};

    /** Dirección con las etiquetas utm de la app. */
    static String app(String url) {
        // Tags with source "app" and medium "inicio"; parameters already in url are kept and the
        // three utm pairs are appended after them.
        return conEtiqueta(url, "app", "inicio");
    }

    /**
     * Dirección para compartir: quita las etiquetas utm_ que traía, conserva los demás
     * parámetros y agrega las etiquetas de compartido.
     */
    static String paraCompartir(String url) {
        Uri u = Uri.parse(url);
        // clearQuery empties only the builder while u keeps the original query, so the loop below
        // rebuilds it without utm_ keys; for example ?id=5&utm_source=x becomes ?id=5 before the
        // sharing tags are added.
        Uri.Builder b = u.buildUpon().clearQuery();
        for (String k : u.getQueryParameterNames()) {
            if (k.startsWith("utm_")) {
                continue;
            }
            // getQueryParameters returns every value of a repeated key, so a=1&a=2 survives with
            // both values in their order.
            for (String v : u.getQueryParameters(k)) {
                b.appendQueryParameter(k, v);
            }
        }
        return conEtiqueta(b.build().toString(), "app", "compartido");
    }

    /** Agrega las etiquetas utm de fuente, medio y campaña. */
    private static String conEtiqueta(String url, String fuente, String medio) {
        // appendQueryParameter adds without replacing, so a URL that already carries utm_source
        // ends up with a second one.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("utm_source", fuente)
                .appendQueryParameter("utm_medium", medio)
                .appendQueryParameter("utm_campaign", "escuela-alimentos")
                .build().toString();
    }

    /** Rutas de la tienda: productos, categorías, carrito y compra. */
    static boolean esDeTienda(String ruta) {
        if (ruta == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps matching independent of the device language; prefixes
        // without a trailing slash, such as "/cart", also match longer paths that start with the
        // same letters.
        String r = ruta.toLowerCase(Locale.ROOT);
        return r.startsWith("/producto/")
                || r.startsWith("/categoria-producto/")
                || r.startsWith("/carrito")
                || r.startsWith("/finalizar-compra")
                || r.startsWith("/cart")
                || r.startsWith("/checkout")
                || r.startsWith("/tienda");
    }

    /** Solo se comparten páginas públicas del sitio que no sean el inicio ni la tienda. */
    static boolean sePuedeCompartir(String url) {
        if (url == null) {
            return false;
        }
        Uri u = Uri.parse(url);
        // The host check comes first, so any outside address, including hosts from
        // HOSTS_PERMITIDOS, is never shareable.
        if (!esDelSitio(u.getHost())) {
            return false;
        }
        // A missing path is treated as the home page, which the next check rejects.
        String r = u.getPath() == null ? "/" : u.getPath().toLowerCase(Locale.ROOT);
        if (r.equals("/") || esDeTienda(r)) {
            return false;
        }
        // Plain prefix match on the lowercased path, so "/app" also rejects paths like "/apps/x".
        String[] privadas = {"/mi-cuenta", "/perfil", "/account", "/wp-", "/lp-", "/courses",
                "/cursos/", "/curso/", "/lessons", "/leccion", "/quizzes", "/form-calculadora-free",
                "/calcu-hidromiel-free", "/app"};
        for (String p : privadas) {
            if (r.startsWith(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts a listed domain or any of its subdomains: for a listed d, both "d" and "x.d" pass,
     * while "xd" fails because the suffix must start with a dot.
     */
    static boolean hostPermitido(String host) {
        if (host == null) {
            return false;
        }
        for (String h : HOSTS_PERMITIDOS) {
            if (host.equals(h) || host.endsWith("." + h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hay sesión si entre las cookies del sitio está la de ingreso de WordPress.
     */
    static boolean haySesion() {
        // Reads the cookie header CookieManager would send to the base address; null means there
        // are no cookies at all.
        String c = CookieManager.getInstance().getCookie(BASE + "/");
        return c != null && c.contains("wordpress_logged_in_");
    }

    /**
     * Borra las cookies y, cuando terminó, el almacenamiento web; después avisa.
     */
    static void cerrarSesion(Runnable listo) {
        CookieManager cm = CookieManager.getInstance();
        // Removal is asynchronous, so flush, storage deletion and listo run only inside the
        // callback, after the cookies are gone; the ok flag is not checked, so listo runs in
        // either case.
        cm.removeAllCookies(ok -> {
            cm.flush();
            WebStorage.getInstance().deleteAllData();
            listo.run();
        });
    }

    /** Si el host es el del sitio o uno de sus subdominios. */
    static boolean esDelSitio(String host) {
        // Same rule as hostPermitido, applied to the site's own domain.
        return host != null && (host.equals("sitio-escuela.example") || host.endsWith(".sitio-escuela.example"));
    }

    /**
     * Private constructor keeps the class static-only.
     */
    private Sitio() {
    }
}
