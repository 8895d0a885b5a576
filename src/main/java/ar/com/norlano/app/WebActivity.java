/*
 * Hosts the site's pages in a WebView, with a top bar (back, title, text size, home), a progress
 * bar, loading and error overlays, and a WhatsApp share bar. Every navigation goes through
 * manejarEnlace, which keeps allowed pages inside, sends other schemes and hosts to outside apps,
 * blocks store paths and downloads site PDFs. The two inner clients feed page events back into the
 * activity's shared fields: overlays, progress, fullscreen video, file choosing and the optional
 * jump to a link containing the "buscar" extra. Downloads go through DownloadManager, and the ids
 * kept in misDescargas let the completion receiver open only this screen's files.
 */
package ar.com.norlano.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * La pantalla del navegador: abre las páginas del sitio dentro de la app y les aplica
 * el CSS y el JavaScript de ajustes.
 */
public class WebActivity extends Activity {

    /**
     * Hidden headers, footers, store widgets and store links, plus larger inputs and buttons. The
     * whole string is pasted inside a single-quoted JavaScript literal in JS_AJUSTES, so it must
     * never contain a single quote or a backslash, or the injected script breaks.
     */
    private static final String CSS =
            "#masthead,header#masthead,.site-header,#colophon,footer.site-footer,"
                    + "#back-to-top,.back-to-top,.thim-top-header,#wpadminbar," // que no ensucien la página
                    + ".navbar-mobile-button," // el botón de las 3 rayas
                    + ".learn-press-profile-course__statistic," // las estadísticas del perfil
                    + "#dashboard-statistic," // el tablero de estadísticas
                    + ".widget_product_categories,.widget_shopping_cart,.woocommerce-mini-cart," // las categorías de productos y el carrito: no hacemos comercio dentro de la app
                    + ".add_to_cart_button,.single_add_to_cart_button," // los botones de comprar
                    // y los enlaces a la tienda, el carrito y la compra
                    + "a[href*=\"/producto/\"],a[href*=\"/categoria-producto/\"],a[href*=\"/carrito\"],a[href*=\"/finalizar-compra\"],a[href*=\"add-to-cart\"]"
                    + "{display:none!important}"
                    + "html{margin-top:0!important}" // WordPress deja un margen arriba para la barrita de admin
                    + "input,select,textarea{font-size:18px!important;min-height:48px}" // campos grandes, fáciles de tocar
                    + ".button,button,input[type=submit],.lp-button{min-height:48px}"; // botones grandes para tocar con el dedo

    // Mete el CSS una sola vez por página y deja tildado "Recordarme" en el login.
    private static final String JS_AJUSTES =
            "(function(){if(!document.getElementById('ena-app')){var s=document.createElement('style');s.id='ena-app';s.textContent='"
                    + CSS
                    + "';(document.head||document.documentElement).appendChild(s);}"
                    + "var r=document.querySelector('input[name=rememberme]');if(r){r.checked=true;}})()";

    // Extras del Intent para llamar a esta pantalla.
    static final String EXTRA_URL = "url";
    /**
     * The title falls back to a fixed app name when absent. "buscar" starts the link-jump flow in
     * onPageFinished. "ingreso" makes the screen close by itself once Sitio.haySesion() reports a
     * session.
     */
    static final String EXTRA_TITULO = "titulo";
    static final String EXTRA_BUSCAR = "buscar";
    static final String EXTRA_INGRESO = "ingreso";

    // El tamaño de la letra es uno solo para todas las páginas y se guarda en los ajustes.
    private static final int LETRA_INICIAL = 115, LETRA_MIN = 85, LETRA_MAX = 200;

    /**
     * Request codes that tell the file-chooser result apart from the storage-permission answer in
     * the two callbacks below.
     */
    private static final int PEDIDO_ARCHIVO = 10;
    private static final int PEDIDO_PERMISO = 11;

    /**
     * Views built in onCreate. The clients only toggle their visibility, so they must exist before
     * the first loadUrl.
     */
    private WebView web;
    private ProgressBar barra;
    private View cargando, vistaError, pantallaCompleta, barraCompartir;
    private SharedPreferences prefs;
    private BroadcastReceiver finDeDescarga;
    /**
     * Holds {url, userAgent, disposicion, mime} in descargar's argument order. Only one is kept,
     * so a second download asked for before the permission answer replaces the first.
     */
    private String[] descargaPendiente;       // la descarga que espera el permiso de escritura
    /**
     * Set from buscar when the jump starts. While saltando is true, a finished page only drops the
     * loading overlay if its URL contains this text.
     */
    private String destinoSalto = "";         // lo buscado (para sacar el cartel de cargando al llegar)
    private String buscar;
    private String urlInicial;
    /**
     * The page waits on this callback until the chooser returns. It must be answered exactly once,
     * which is why both onActivityResult and a new onShowFileChooser clear it.
     */
    private ValueCallback<Uri[]> eleccionArchivo;                        // lo que espera mientras el propio Android pregunta por el archivo
    /**
     * Given by the WebView with the fullscreen view, and called in cerrarPantallaCompleta so the
     * page also leaves fullscreen.
     */
    private WebChromeClient.CustomViewCallback salirDePantallaCompleta;
    private boolean ingreso, saltando;
    /**
     * Ids returned by DownloadManager.enqueue. The completion receiver hears every download on the
     * device and acts only on ids removed from here.
     */
    private final Set<Long> misDescargas = new HashSet<>();              // solo las descargas de esta app (hay más en el teléfono)

    /**
     * Reads the extras, builds the layout, configures the WebView, hooks back handling and the
     * download receiver, and only then loads the first page, so no early page event finds a view
     * or the receiver missing.
     */
    @Override
    protected void onCreate(Bundle estadoAnterior) {
        super.onCreate(estadoAnterior);

        prefs = getSharedPreferences("ajustes", MODE_PRIVATE);

        Intent datos = getIntent();
        urlInicial = datos.getStringExtra(EXTRA_URL);
        // Without a URL extra the screen opens the site's profile page.
        if (urlInicial == null) urlInicial = Sitio.MIS_CURSOS;
        buscar = datos.getStringExtra(EXTRA_BUSCAR);
        ingreso = datos.getBooleanExtra(EXTRA_INGRESO, false);
        String titulo = datos.getStringExtra(EXTRA_TITULO);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(Ui.CREMA);
        raiz.addView(barraSuperior(titulo != null ? titulo : "El Nuevo Agro"));

        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        barra.setProgressTintList(ColorStateList.valueOf(Ui.AMBAR));
        barra.setVisibility(View.GONE);
        raiz.addView(barra, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 5)));

        // The FrameLayout stacks the WebView, then the loading overlay, then the error view, so
        // the later ones cover the page. With height 0 and weight 1 the zone takes all space left
        // between the top and bottom bars.
        FrameLayout zona = new FrameLayout(this);
        web = new WebView(this);
        zona.addView(web, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        cargando = vistaCargando();
        zona.addView(cargando, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        vistaError = vistaDeError();
        vistaError.setVisibility(View.GONE);
        zona.addView(vistaError, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        raiz.addView(zona, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        // barra propia de compartir por WhatsApp
        barraCompartir = barraInferior();
        barraCompartir.setVisibility(View.GONE);
        raiz.addView(barraCompartir);
        setContentView(Ui.conBordes(this, raiz));

        configurarWeb();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Desde Android 13 el gesto de atrás llega por acá: primero vuelve en la web
            // y solo cuando se termina el historial cierra la pantalla
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::volver);
        }
        registrarFinDeDescarga();
        web.loadUrl(urlInicial);
    }

    /**
     * Back calls volver (fullscreen, then web history, then close). Home calls finish directly and
     * skips the web history. The title takes the remaining width with weight 1 and is cut with an
     * ellipsis after one line.
     */
    private LinearLayout barraSuperior(String titulo) {
        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setBackgroundColor(Ui.CARBON);
        int m = Ui.dp(this, 8);
        barra.setPadding(m, m, m, m);
        barra.setMinimumHeight(Ui.dp(this, 64));

        barra.addView(Ui.botonBarra(this, "‹ Volver", "Volver", v -> volver()));
        TextView t = Ui.texto(this, titulo, 18, Color.WHITE, true);
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        barra.addView(t,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barra.addView(Ui.botonBarra(this, "A−", "Achicar la letra", v -> cambiarLetra(-15)));
        barra.addView(espacio());
        barra.addView(Ui.botonBarra(this, "A+", "Agrandar la letra", v -> cambiarLetra(15)));
        barra.addView(espacio());
        barra.addView(Ui.botonBarra(this, "🏠", "Ir al inicio de la app", v -> finish()));
        return barra;
    }

    /**
     * La barra de abajo con el botón grande de compartir por WhatsApp.
     */
    private View barraInferior() {
        LinearLayout barra = new LinearLayout(this);
        barra.setBackgroundColor(Ui.CREMA);
        int m = Ui.dp(this, 10);
        barra.setPadding(m, m, m, m);
        barra.addView(Ui.botonGrande(this, "💬  Compartir por WhatsApp", Ui.WHATSAPP, Color.WHITE,
                v -> compartir()), new LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP));
        return barra;
    }

    /**
     * Prende la barra solo en las páginas que se pueden compartir.
     */
    private void actualizarCompartir(String url) {
        // Checked both on page finish and on every history update, so single-page URL changes also
        // show or hide the bar.
        barraCompartir.setVisibility(Sitio.sePuedeCompartir(url) ? View.VISIBLE : View.GONE);
    }

    /**
     * Manda el título y el enlace de la página por WhatsApp.
     * Primero prueba abrir WhatsApp directo (WhatsApp y WhatsApp Business); si no está instalado, deja elegir con qué compartir.
     */
    private void compartir() {
        // The current URL is checked again, because the bar may still show from an earlier page.
        String url = web.getUrl();
        if (!Sitio.sePuedeCompartir(url)) return;
        String titulo = web.getTitle();
        // The site-name suffix is removed from the title. For example "Curso de quesos - El Nuevo
        // Agro" becomes "Curso de quesos", followed by a newline and the link from
        // Sitio.paraCompartir. An empty or missing title sends the link alone.
        if (titulo != null) titulo = titulo.replace(" - El Nuevo Agro", "").trim();
        String texto = ((titulo == null || titulo.isEmpty()) ? "" : titulo + "\n")
                + Sitio.paraCompartir(url);

        Intent wa = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto);
        // Each package gets its own copy of the intent. A missing package throws
        // ActivityNotFoundException and the next one is tried. The first that starts ends the
        // method, and only when both fail is the system chooser shown.
        for (String paquete : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
            try {
                startActivity(new Intent(wa).setPackage(paquete));
                return;
            } catch (ActivityNotFoundException e) { /* esta versión no está */ }
        }
        startActivity(Intent.createChooser(wa, "Compartir con…"));
    }

    private View espacio() {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 6), 1));
        return v;
    }

    /**
     * Se ve mientras carga la página, para que no quede la pantalla en blanco.
     */
    private View vistaCargando() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Ui.CREMA);
        // Being clickable, the overlay takes the touches, so the half-loaded page under it can't
        // be tapped.
        v.setClickable(true);   // que no se toque lo de atrás
        ProgressBar p = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        p.setIndeterminateTintList(ColorStateList.valueOf(Ui.AMBAR));
        v.addView(p);
        TextView t = Ui.texto(this, "Cargando…", 22, Ui.TEXTO, false);
        t.setPadding(0, Ui.dp(this, 16), 0, 0);
        v.addView(t);
        return v;
    }

    /**
     * Se ve cuando la página no se pudo abrir. Tiene un botón de reintentar, para cuando la red vuelve.
     */
    private View vistaDeError() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Ui.CREMA);
        v.setClickable(true);
        int m = Ui.dp(this, 28);
        v.setPadding(m, m, m, m);

        TextView cara = Ui.texto(this, "😕", 52, Ui.TEXTO, false);
        cara.setGravity(Gravity.CENTER);
        v.addView(cara);

        TextView titulo = Ui.texto(this, "No se pudo abrir la página", 24, Ui.VERDE, true);
        titulo.setGravity(Gravity.CENTER);
        v.addView(titulo, Ui.conMargen(this, Ui.MATCH, Ui.WRAP, 12, 8));

        TextView detalle = Ui.texto(this,
                "Revisá que tengas conexión a internet (wifi o datos) y volvé a intentar.",
                20, Ui.TEXTO_SUAVE, false);
        detalle.setGravity(Gravity.CENTER);
        v.addView(detalle, Ui.conMargen(this, Ui.MATCH, Ui.WRAP, 0, 24));

        v.addView(Ui.botonGrande(this, "Reintentar", Ui.AMBAR, Ui.TEXTO,
                view -> reintentar()), new LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP));
        return v;
    }

    /**
     * Called from the error view's button. The loading overlay is shown again here because
     * onPageStarted only resets the progress bar and hides the error view.
     */
    private void reintentar() {
        vistaError.setVisibility(View.GONE);
        cargando.setVisibility(View.VISIBLE);
        // si ya había una página abierta, la vuelve a cargar; si no, arranca de nuevo
        String actual = web.getUrl();
        // An about: or data: address means no real page from the site was loaded, so the start URL
        // is loaded instead of reloading that placeholder.
        if (actual != null && !actual.startsWith("about:") && !actual.startsWith("data:")) {
            web.reload();
        } else {
            web.loadUrl(urlInicial);
        }
    }

    /**
     * Text zoom is a percentage kept in the range 85 to 200 in steps of 15. From the default 115,
     * "A+" gives 130; at 200 it stays 200 (min of 200 and 215); at 85 "A−" stays 85. The value is
     * saved under "letra", which configurarWeb reads, so later screens start with it.
     */
    private void cambiarLetra(int delta) {
        int nueva = Math.max(LETRA_MIN, Math.min(LETRA_MAX, prefs.getInt("letra", LETRA_INICIAL) + delta));
        prefs.edit().putInt("letra", nueva).apply();
        web.getSettings().setTextZoom(nueva);
        Toast.makeText(this, "Tamaño de letra: " + nueva + " %", Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configurarWeb() {
        WebSettings ajustes = web.getSettings();
        // JavaScript must stay on, because the overlays, the settings script and the link-jump all
        // rely on evaluateJavascript.
        ajustes.setJavaScriptEnabled(true);                  // cursos, quiz y los ajustes de la página
        ajustes.setDomStorageEnabled(true);                 // muchos sitios de cursos guardan lo andado ahí
        ajustes.setMediaPlaybackRequiresUserGesture(false); // que los videos arranquen sin tener que tocar
        ajustes.setSupportZoom(true);
        ajustes.setBuiltInZoomControls(true);
        ajustes.setDisplayZoomControls(false);
        ajustes.setLoadWithOverviewMode(true);
        ajustes.setUseWideViewPort(true);
        ajustes.setAllowFileAccess(false);
        // The saved zoom is applied before the first load, so the page never shows at the default
        // size first.
        ajustes.setTextZoom(prefs.getInt("letra", LETRA_INICIAL));
        // UA propio: la web, al verlo, sabe que es la app.
        ajustes.setUserAgentString(ajustes.getUserAgentString() + " ENAApp/1.0");

        CookieManager galletas = CookieManager.getInstance();
        galletas.setAcceptCookie(true);
        galletas.setAcceptThirdPartyCookies(web, true); // también las cookies de terceros

        web.setWebViewClient(new Cliente());
        web.setWebChromeClient(new Cromo());
        // las descargas las hace el DownloadManager (la pantalla queda quieta y avisa cuando terminó)
        // The listener passes only url, agent, disposition and type to descargar; the content
        // length is ignored.
        web.setDownloadListener((url, userAgent, disposicion, mime, largo) ->
                descargar(url, userAgent, disposicion, mime));
    }

    /**
     * true si la app se ocupó del enlace.
     */
    private boolean manejarEnlace(Uri destino) {
        // Returns false only for http/https pages that should load in this WebView; true means the
        // load is cancelled because the link was handled elsewhere. A missing scheme becomes ""
        // and so goes to the outside-app branch.
        String esquema = destino.getScheme() == null ? "" : destino.getScheme().toLowerCase(Locale.ROOT);
        if (!esquema.equals("http") && !esquema.equals("https")) {
            // tel: mailto: whatsapp:
            // Los intent: se abren sin componente ni selector fijos, solo con apps que aceptan enlaces
            if (esquema.equals("intent")) {
                try {
                    // Component and selector are cleared and BROWSABLE added, so the parsed intent
                    // can only reach activities that accept browsable links and never a fixed
                    // component named in the URL. The method returns true even when parsing fails,
                    // so the WebView never tries to load an intent: URL itself.
                    Intent pegado = Intent.parseUri(destino.toString(), Intent.URI_INTENT_SCHEME);
                    pegado.addCategory(Intent.CATEGORY_BROWSABLE);
                    pegado.setComponent(null);
                    pegado.setSelector(null);
                    abrirAfuera(this, pegado);
                } catch (URISyntaxException ignorada) {
                    // una url mal hecha no se abre
                }
                return true;
            }
            abrirAfuera(this, new Intent(Intent.ACTION_VIEW, destino));
            return true;
        }
        // la tienda queda fuera de la app
        if (Sitio.esDelSitio(destino.getHost()) && Sitio.esDeTienda(destino.getPath())) {
            Toast.makeText(this, "Esta sección no está disponible en la app",
                    Toast.LENGTH_LONG).show();
            return true;
        }
        if (Sitio.hostPermitido(destino.getHost())) {
            return false; // la página se abre en la misma pantalla
        }
        // los PDF del sitio se descargan en vez de abrirse en la web
        if (Sitio.esDelSitio(destino.getHost())) {
            String ruta = destino.getPath();
            if (ruta != null && ruta.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                descargar(destino.toString(), web.getSettings().getUserAgentString(), null, "application/pdf");
                return true;
            }
            return false;
        }
        abrirAfuera(this, new Intent(Intent.ACTION_VIEW, destino)); // otra cosa: se abre afuera
        return true;
    }

    /**
     * Without an app for the intent the user gets a toast and the page stays as it was.
     */
    static void abrirAfuera(Context c, Intent intent) {
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, "No hay ninguna aplicación para abrir este enlace",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when no fullscreen view is shown, so a second call after onHideCustomView is
     * harmless. It detaches the view, lets the page know it left fullscreen, frees the orientation
     * and shows the system bars again.
     */
    private void cerrarPantallaCompleta() {
        if (pantallaCompleta == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(pantallaCompleta);
        pantallaCompleta = null;
        if (salirDePantallaCompleta != null) salirDePantallaCompleta.onCustomViewHidden();
        salirDePantallaCompleta = null;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        barrasDelSistema(true);
    }

    /**
     * Muestra u oculta las barras del sistema (para el video en pantalla completa).
     */
    @SuppressWarnings("deprecation")
    private void barrasDelSistema(boolean visibles) {
        // From Android 11 the insets controller is used, and hidden bars come back briefly on a
        // swipe. Before that, the LAYOUT flags stay set in both states and the immersive-sticky
        // flags are added only while hiding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) return;
            if (visibles) {
                c.show(WindowInsets.Type.systemBars());
            } else {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        } else {
            View v = getWindow().getDecorView();
            int base = Ui.FLAGS_BORDE_A_BORDE;
            v.setSystemUiVisibility(visibles
                    ? base
                    : base
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Descarga el archivo de la web en Descargas y avisa cuando terminó.
     * Antes de Android 10 hace falta pedir el permiso de escritura para guardar en Descargas.
     */
    private void descargar(String url, String userAgent, String disposicion, String mimeWeb) {
        // Below Android 10, writing to the public Downloads folder needs the storage permission.
        // The call is saved and replayed from onRequestPermissionsResult after the permission is
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            descargaPendiente = new String[]{url, userAgent, disposicion, mimeWeb};
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PEDIDO_PERMISO);
            return;
        }
        // Any failure while building or enqueuing the request, such as an address
        // DownloadManager.Request rejects because it isn't http or https, ends in a single failure
        // toast.
        try {
            String nombre = nombreDeArchivo(url, disposicion, mimeWeb);
            String mime = tipoDeArchivo(nombre, mimeWeb);
            DownloadManager.Request pedido = new DownloadManager.Request(Uri.parse(url));
            // lleva las cookies de la sesión y el mismo navegador que la web
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) pedido.addRequestHeader("Cookie", cookies);
            if (userAgent != null) pedido.addRequestHeader("User-Agent", userAgent);
            if (mime != null) pedido.setMimeType(mime);
            // para que Android no adivine: se manda el nombre y el tipo
            pedido.setTitle(nombre);
            pedido.setDescription("ENA Escuela de Alimentos");
            pedido.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The computed name is the file name in Downloads, so the sanitizing in
            // nombreDeArchivo keeps path separators out of it.
            pedido.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The id is recorded so the completion receiver recognizes this download among the
            // system's others.
            misDescargas.add(dm.enqueue(pedido));
            Toast.makeText(this, "Descargando «" + nombre + "». Cuando termine se abre sola y "
                            + "también queda en la carpeta Descargas.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo descargar el archivo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * El nombre del archivo: primero el que manda la cabecera Content-Disposition (sin caracteres
     * que no valen en un nombre); si no hay, que Android lo adivine con la dirección.
     */
    private static String nombreDeArchivo(String url, String disposicion, String mime) {
        // Every filename match is scanned and the last one kept. With `attachment;
        // filename="a.pdf"; filename*=UTF-8''informe%20final.pdf` the result is
        // "informe%20final.pdf", decoded to "informe final.pdf". If decoding fails the raw text
        // stays. Characters \ / : * ? " < > | become "_", so "a/b:c.pdf" gives "a_b_c.pdf". A name
        // left empty after trimming falls back to URLUtil.guessFileName.
        if (disposicion != null) {
            // por ej.: attachment; filename="archivo.pdf"
            // o con el nombre codificado: filename*=UTF-8''archivo%20final.pdf
            Matcher encontro =
                    Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?",
                            Pattern.CASE_INSENSITIVE).matcher(disposicion);
            String nombre = null;
            while (encontro.find()) nombre = encontro.group(1); // se queda con el último
            if (nombre != null) {
                try {
                    nombre = URLDecoder.decode(nombre, "UTF-8");
                } catch (Exception ignorada) { }
                nombre = nombre.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
                if (!nombre.isEmpty()) return nombre;
            }
        }
        return URLUtil.guessFileName(url, disposicion, mime);
    }

    /**
     * The type comes from the extension when Android knows it: for "guia.PDF" the lowercased "pdf"
     * gives "application/pdf" whatever the server sent. A name without a dot, or whose only dot is
     * the first character (punto must be above 0), keeps the server's type, which may be null.
     */
    private static String tipoDeArchivo(String nombre, String mimeWeb) {
        int punto = nombre.lastIndexOf('.');
        if (punto > 0) {
            String extension = nombre.substring(punto + 1).toLowerCase(Locale.ROOT);
            String porExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // para abrirlo, mejor lo de la extensión (a veces el servidor manda tipos con agregados: "application/pdf; charset=binary")
            if (porExtension != null) return porExtension;
        }
        return mimeWeb;
    }

    /**
     * Cuando termina una descarga de esta app, la abre con la app que corresponda.
     * Si no hay ninguna, solo avisa.
     */
    private void registrarFinDeDescarga() {
        finDeDescarga = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent datos) {
                // A missing id gives -1, which is never in misDescargas. remove both checks and
                // forgets the id, so each download is handled only once.
                long id = datos.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (!misDescargas.remove(id)) return; // no es suya
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // A null URI means the download did not end with a usable file.
                Uri archivo = dm.getUriForDownloadedFile(id);
                if (archivo == null) {
                    Toast.makeText(WebActivity.this, "No se pudo descargar el archivo",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent abrir = new Intent(Intent.ACTION_VIEW);
                abrir.setDataAndType(archivo, dm.getMimeTypeForDownloadedFile(id));
                // The read grant lets the viewer app open the content URI returned by
                // DownloadManager.
                abrir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(abrir);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(WebActivity.this,
                            "Descarga lista: está en la carpeta Descargas",
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        IntentFilter filtro = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 the receiver must declare whether it is exported. It is exported here
        // because the completion broadcast comes from the DownloadManager process, not from this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // el aviso lo manda el DownloadManager, que es otra app
            registerReceiver(finDeDescarga, filtro, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(finDeDescarga, filtro);
        }
    }

    /**
     * Flecha atrás: primero cierra la pantalla completa, después vuelve en la web y solo cuando ya no hay nada más, vuelve a la app.
     */
    private void volver() {
        if (pantallaCompleta != null) {
            cerrarPantallaCompleta();
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    /**
     * Back handling for systems before Android 13. On newer ones the registered callback in
     * onCreate handles the gesture.
     */
    @SuppressWarnings("deprecation") // para antes del Android 13, donde el otro todavía no existe.
    @Override
    public void onBackPressed() {
        volver();
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        super.onActivityResult(pedido, resultado, datos);
        // parseResult turns a cancel or empty result into null, which tells the page no file was
        // picked. The callback is cleared so a new chooser starts fresh.
        if (pedido == PEDIDO_ARCHIVO && eleccionArchivo != null) {
            eleccionArchivo.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultado, datos));
            eleccionArchivo = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int pedido, String[] permisos, int[] respuestas) {
        super.onRequestPermissionsResult(pedido, permisos, respuestas);
        // The pending request is cleared before replaying, so a denial or an empty answer array
        // (an interrupted request) drops the download with a message instead of asking again in a
        // loop.
        if (pedido == PEDIDO_PERMISO && descargaPendiente != null) {
            String[] aBajar = descargaPendiente;
            descargaPendiente = null;
            if (respuestas.length > 0 && respuestas[0] == PackageManager.PERMISSION_GRANTED) {
                descargar(aBajar[0], aBajar[1], aBajar[2], aBajar[3]);
            } else {
                Toast.makeText(this, "Sin ese permiso no se puede guardar la descarga",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onPause() {
        // Cookies are written to storage before pausing, so the login survives if the process is
        // killed while in the background.
        CookieManager.getInstance().flush(); // que la sesión quede guardada en el celular
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the WebView is destroyed, so no completion broadcast
        // arrives after the activity is gone.
        if (finDeDescarga != null) unregisterReceiver(finDeDescarga);
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------

    private class Cliente extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest pedido) {
            // Only navigations the WebView asks about pass through here. Whatever manejarEnlace
            // returns decides whether the load is cancelled.
            return manejarEnlace(pedido.getUrl());
        }

        @Override
        public void onPageStarted(WebView vista, String url, Bitmap icono) {
            // The progress bar starts from zero on every page, and an earlier error is hidden
            // while a new page loads.
            barra.setProgress(0);
            barra.setVisibility(View.VISIBLE);
            vistaError.setVisibility(View.GONE);
        }

        // onPageCommitVisible llega apenas se empieza a ver la página nueva: los ajustes entran ahí
        // para que no se note la página sin ajustar. Se repiten en onPageFinished.
        @Override
        public void onPageCommitVisible(WebView vista, String url) {
            // JS_AJUSTES checks for the 'ena-app' style id first, so running it here and again in
            // onPageFinished adds the CSS only once per document.
            vista.evaluateJavascript(JS_AJUSTES, null);
        }

        // doUpdateVisitedHistory llega con cada cambio de URL, también los que no recargan la página
        // y no pasan por onPageFinished.
        @Override
        public void doUpdateVisitedHistory(WebView vista, String url, boolean enHistorial) {
            // Catches URL changes made by the page's own scripts that never reach onPageFinished,
            // so the share bar follows them.
            actualizarCompartir(url);
        }

        @Override
        public void onPageFinished(WebView vista, String url) {
            barra.setVisibility(View.GONE);
            actualizarCompartir(url);
            vista.evaluateJavascript(JS_AJUSTES, null); // de nuevo los ajustes, por si no entraron antes
            CookieManager.getInstance().flush();

            // In login mode the screen closes on the first finished page where Sitio reports a
            // session. This check comes before the jump logic, so a pending jump is abandoned.
            if (ingreso && Sitio.haySesion()) {
                Toast.makeText(WebActivity.this, "¡Listo! Ya ingresaste.",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // While a jump is running, pages that don't match destinoSalto keep the overlay up.
            // Clearing history on arrival makes back close the screen instead of going back to the
            // page the link was found on.
            if (saltando) {
                // Solo al llegar a la página buscada se saca el cartel de cargando.
                if (url != null && url.contains(destinoSalto)) {
                    saltando = false;
                    vista.clearHistory(); // el botón "atrás" vuelve a la app, no a la búsqueda
                    cargando.setVisibility(View.GONE);
                }
                return;
            }

            if (buscar != null) {
                // Busca en la página un enlace que contenga lo buscado y lo sigue;
                // mientras tanto queda el cartel de cargando.
                destinoSalto = buscar;
                // Quotes are removed because the text is placed inside a quoted CSS attribute
                // selector in the script. buscar is set to null so the jump starts only once, on
                // the first finished page.
                String nombre = buscar.replace("\"", "").replace("'", "");
                buscar = null;
                saltando = true;
                // cada 150 ms se fija si ya está el enlace, hasta 40 veces
                vista.evaluateJavascript(
                        "(function(){var n=0;var t=setInterval(function(){"
                                + "var a=document.querySelector('a[href*=\"" + nombre + "\"]');"
                                + "if(a){clearInterval(t);location.href=a.href;}"
                                + "else if(++n>40){clearInterval(t);}},150);})()",
                        null);
                // a los 8 segundos se libera la pantalla, por si el enlace no aparece.
                vista.postDelayed(() -> {
                    if (saltando) {
                        saltando = false;
                        cargando.setVisibility(View.GONE);
                    }
                }, 8000);
                return;
            }

            cargando.setVisibility(View.GONE); // ya se puede mirar
        }

        @Override
        public void onReceivedError(WebView vista, WebResourceRequest pedido, WebResourceError err) {
            // Only failures of the page itself show the error view; failed images, scripts or
            // other subresources are ignored.
            if (pedido.isForMainFrame()) {
                barra.setVisibility(View.GONE);
                cargando.setVisibility(View.GONE);
                vistaError.setVisibility(View.VISIBLE);
            }
        }
    }

    private class Cromo extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView vista, int progreso) {
            // Values run from 0 to 100, matching the bar's max set in onCreate.
            barra.setProgress(progreso);
        }

        @Override
        public void onShowCustomView(View vista, CustomViewCallback alSalir) {
            // A second fullscreen request while one is shown is answered at once with
            // onCustomViewHidden, so only one view is ever added to the window.
            if (pantallaCompleta != null) {
                alSalir.onCustomViewHidden();
                return;
            }
            pantallaCompleta = vista;
            salirDePantallaCompleta = alSalir;
            vista.setBackgroundColor(Color.BLACK);
            ((FrameLayout) getWindow().getDecorView())
                    .addView(vista, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            barrasDelSistema(false);
        }

        @Override
        public void onHideCustomView() {
            cerrarPantallaCompleta();
        }

        @Override
        public boolean onShowFileChooser(WebView vista, ValueCallback<Uri[]> alTerminar,
                                         FileChooserParams parametros) {
            // A chooser still waiting is answered with null first, so the page waiting on it isn't
            // left without an answer.
            if (eleccionArchivo != null) eleccionArchivo.onReceiveValue(null);
            eleccionArchivo = alTerminar;
            try {
                startActivityForResult(parametros.createIntent(), PEDIDO_ARCHIVO);
                return true;
            } catch (ActivityNotFoundException e) {
                // Returning false tells the WebView the chooser was not shown, and the callback is
                // dropped so onActivityResult won't answer it later.
                eleccionArchivo = null;
                return false;
            }
        }
    }
}
