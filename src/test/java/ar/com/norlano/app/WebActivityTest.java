/*
 * The browser screen under Robolectric, whose WebView loads no page: each test plays the WebView's
 * part by calling the screen's own clients, then reads what the screen did.
 */
package ar.com.norlano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * abrir sets the pantalla and web fields for the screen it opens. The helpers below read those
 * fields, so they only work after an abrir call.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String PAGINA = "https://sitio-escuela.example/quesos/";

    private WebActivity pantalla;
    private WebView web;

    /**
     * setClass fills in the component on the caller's Intent, so its extras reach WebActivity as
     * given. setup() runs through resume before the WebView is looked up.
     */
    private WebActivity abrir(Intent extras) {
        pantalla = Robolectric.buildActivity(WebActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), WebActivity.class)).setup().get();
        web = vista(pantalla.getWindow().getDecorView(), WebView.class);
        return pantalla;
    }

    private WebActivity abrir(String url) {
        return abrir(new Intent().putExtra(WebActivity.EXTRA_URL, url));
    }

    /**
     * A depth-first search that checks each view before its children and returns the first match
     * of the class, or null if there is none.
     */
    private static <T extends View> T vista(View v, Class<T> clase) {
        if (clase.isInstance(v)) return clase.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hallada = vista(((ViewGroup) v).getChildAt(i), clase);
                if (hallada != null) return hallada;
            }
        }
        return null;
    }

    /**
     * Robolectric's shadow keeps the client the screen installed, so tests can call its callbacks
     * in place of a real page load.
     */
    private WebViewClient cliente() {
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient cromo() {
        return shadowOf(web).getWebChromeClient();
    }

    private boolean seVe(String texto) {
        return Vistas.textos(pantalla).contains(texto);
    }

    /**
     * Only the address and the main-frame flag vary. The other answers are fixed values: a GET
     * with a gesture, no redirect and no headers.
     */
    private static WebResourceRequest pedido(String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * True means the screen handled the link itself; false leaves the WebView to load it.
     */
    private boolean enlace(String url) {
        return cliente().shouldOverrideUrlLoading(web, pedido(url, true));
    }

    @Test
    public void abreLaPaginaConSuTituloProgresoYAjustes() {
        abrir(new Intent().putExtra(WebActivity.EXTRA_URL, PAGINA).putExtra(WebActivity.EXTRA_TITULO, "Quesos"));
        // Before any callback, the address has been loaded as given, the title extra is shown and
        // the loading label is up.
        assertEquals(PAGINA, shadowOf(web).getLastLoadedUrl());
        assertTrue(seVe("Quesos"));
        assertTrue(seVe("Cargando…"));
        ProgressBar barra = vista(pantalla.getWindow().getDecorView(), ProgressBar.class);
        // The reported progress of 40 is mirrored on the bar, which is shown while the page loads.
        cliente().onPageStarted(web, PAGINA, null);
        cromo().onProgressChanged(web, 40);
        assertEquals(40, barra.getProgress());
        assertTrue(barra.isShown());
        cliente().onPageCommitVisible(web, PAGINA);
        // When the page becomes visible the screen evaluates script; the test checks only that the
        // script contains that marker text.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("ena-app"));
        cliente().onPageFinished(web, PAGINA);
        assertFalse(barra.isShown());
        assertFalse(seVe("Cargando…"));
    }

    @Test
    public void sinDireccionAbreMisCursos() {
        // With no address extra, the screen loads MIS_CURSOS and shows that text as its default
        // title.
        abrir(new Intent());
        assertEquals(Sitio.MIS_CURSOS, shadowOf(web).getLastLoadedUrl());
        assertTrue(seVe("El Nuevo Agro"));
    }

    @Test
    public void enlacesDelSitioAdentroTiendaNoYPdfSeDescarga() {
        abrir(PAGINA);
        // Site pages and pages on an allowed outside host return false, so they stay in the
        // WebView. A shop page is blocked and explained with a toast.
        assertFalse(enlace("https://sitio-escuela.example/recetas/"));
        assertFalse(enlace("https://libros.heyzine.com/guia"));
        assertTrue(enlace("https://sitio-escuela.example/producto/queso/"));
        assertEquals("Esta sección no está disponible en la app", ShadowToast.getTextOfLatestToast());
        // A link ending in PDF, in any letter case, becomes the first DownloadManager request and
        // starts no activity.
        assertTrue(enlace("https://sitio-escuela.example/guias/Guia.PDF"));
        DownloadManager dm = (DownloadManager) pantalla.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("https://sitio-escuela.example/guias/Guia.PDF"),
                shadowOf(shadowOf(dm).getRequest(0)).getUri());
        assertNull(shadowOf(pantalla).getNextStartedActivity());
    }

    @Test
    public void enlacesDeAfueraSeAbrenConOtraApp() {
        abrir(PAGINA);
        // Outside hosts, other schemes and intent links all leave the app through a started
        // activity.
        assertTrue(enlace("https://otro.example/nota"));
        assertEquals("https://otro.example/nota", shadowOf(pantalla).getNextStartedActivity().getDataString());
        assertTrue(enlace("tel:1140000000"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(pantalla).getNextStartedActivity().getAction());
        assertTrue(enlace("intent://abrir#Intent;scheme=x;package=com.otra;component=com.otra/.Secreta;end"));
        Intent pegado = shadowOf(pantalla).getNextStartedActivity();
        // For an intent link the component it names is dropped and BROWSABLE is added. The link
        // can then reach only activities that accept browsable links, not the named one.
        assertNull(pegado.getComponent());
        assertTrue(pegado.hasCategory(Intent.CATEGORY_BROWSABLE));
        // checkActivities(true) makes a start fail when nothing resolves the Intent. The screen
        // answers with a toast, and the test goes on without an exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(enlace("https://otro.example/nota"));
        assertEquals("No hay ninguna aplicación para abrir este enlace", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elTamanoDeLetraVaDe85A200YQuedaGuardado() {
        abrir(PAGINA);
        // One A+ touch gives 130. Six more must reach and hold the 200 cap, and later nine A−
        // touches must stop at the 85 floor.
        Vistas.tocar(pantalla, "A+");
        assertEquals(130, web.getSettings().getTextZoom());
        for (int i = 0; i < 6; i++) Vistas.tocar(pantalla, "A+");
        assertEquals(200, web.getSettings().getTextZoom());
        // Reopening the screen still gives 200, so the chosen zoom outlives the activity.
        abrir(PAGINA);
        assertEquals(200, web.getSettings().getTextZoom());
        for (int i = 0; i < 9; i++) Vistas.tocar(pantalla, "A−");
        assertEquals(85, web.getSettings().getTextZoom());
    }

    @Test
    public void volverRetrocedeEnLaWebYDespuesCierra() {
        abrir(PAGINA);
        // Back steps back in the WebView while it has history, and finishes the screen only when
        // none is left.
        shadowOf(web).setCanGoBack(true);
        Vistas.tocar(pantalla, "‹ Volver");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(pantalla.isFinishing());
        shadowOf(web).setCanGoBack(false);
        Vistas.tocar(pantalla, "‹ Volver");
        assertTrue(pantalla.isFinishing());
        abrir(PAGINA);
        shadowOf(web).setCanGoBack(true);
        // The home button finishes the screen even when history remains.
        Vistas.tocar(pantalla, "🏠");
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void unErrorMuestraLaVistaDeErrorYReintentarRecarga() {
        abrir(PAGINA);
        // An error on a resource that is not the main frame leaves the page as it is; only a
        // main-frame error shows the error view.
        cliente().onReceivedError(web, pedido(PAGINA + "foto.jpg", false), null);
        assertFalse(seVe("No se pudo abrir la página"));
        cliente().onReceivedError(web, pedido(PAGINA, true), null);
        assertTrue(seVe("No se pudo abrir la página"));
        // Retrying reloads once and hides the error view.
        Vistas.tocar(pantalla, "Reintentar");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(seVe("No se pudo abrir la página"));
        // When the current entry is about:blank, retrying makes no second reload call. The last
        // loaded address is still PAGINA.
        shadowOf(web).pushEntryToHistory("about:blank");
        cliente().onReceivedError(web, pedido("about:blank", true), null);
        Vistas.tocar(pantalla, "Reintentar");
        assertEquals(PAGINA, shadowOf(web).getLastLoadedUrl());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    /** Robolectric's WebView gives its URL as the title; this one gives the page's own title. */
    @Implements(WebView.class)
    public static class WebConTitulo extends ShadowWebView {
        @Implementation
        protected String getTitle() {
            // The part after " - " lets the share test check that only the text before it is sent.
            return "Curso de quesos - El Nuevo Agro";
        }
    }

    @Test
    @Config(shadows = WebConTitulo.class)
    public void compartirMandaElTituloYElEnlaceConEtiquetasDeCompartido() {
        // The page's own utm_source must give way to the share tags, while id=5 stays in place.
        abrir(PAGINA + "?id=5&utm_source=x");
        String boton = "💬  Compartir por WhatsApp";
        // The button shows after a shareable page finishes. It hides when history moves to the
        // cart or an account page finishes, and comes back when PAGINA finishes again.
        cliente().onPageFinished(web, PAGINA);
        assertTrue(seVe(boton));
        cliente().doUpdateVisitedHistory(web, "https://sitio-escuela.example/carrito/", false);
        assertFalse(seVe(boton));
        cliente().onPageFinished(web, Sitio.MIS_DATOS);
        assertFalse(seVe(boton));
        cliente().onPageFinished(web, PAGINA);
        // Sin WhatsApp, prueba WhatsApp Business.
        ComponentName business = new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Compartir");
        IntentFilter filtro = new IntentFilter(Intent.ACTION_SEND);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filtro.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // Only this package is registered for a plain-text send, and checkActivities makes
        // unresolved starts fail. A send that succeeds must therefore be aimed at this package.
        shadowOf(pantalla.getPackageManager()).addActivityIfNotPresent(business);
        shadowOf(pantalla.getPackageManager()).addIntentFilterForActivity(business, filtro);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Vistas.tocar(pantalla, boton);
        Intent enviado = shadowOf(pantalla).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", enviado.getPackage());
        // The sent text is the title before " - ", a newline, then the address opened by abrir
        // with its tags replaced.
        assertEquals("Curso de quesos\n" + PAGINA
                        + "?id=5&utm_source=app&utm_medium=compartido&utm_campaign=escuela-alimentos",
                enviado.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unaDescargaLlevaNombreTipoCookiesYAgenteYSoloAtiendeLasSuyas() {
        // With a session cookie set, the download request must carry that cookie along with the
        // user agent the WebView reported.
        CookieManager.getInstance().setCookie(Sitio.BASE, "wordpress_logged_in_abc=1");
        abrir(PAGINA);
        // The name comes from the filename in the disposition header. Its PDF ending, in any case,
        // sets the MIME type despite the generic octet-stream type given.
        shadowOf(web).getDownloadListener().onDownloadStart("https://sitio-escuela.example/bajar?id=3",
                "Agente/1.0", "attachment; filename=\"Guía final.PDF\"", "application/octet-stream", 100);
        DownloadManager dm = (DownloadManager) pantalla.getSystemService(Activity.DOWNLOAD_SERVICE);
        DownloadManager.Request pedido = shadowOf(dm).getRequest(0);
        assertEquals("Guía final.PDF", shadowOf(pedido).getTitle());
        assertEquals("application/pdf", shadowOf(pedido).getMimeType());
        assertTrue(shadowOf(pedido).getRequestHeaders().contains(Pair.create("Cookie", "wordpress_logged_in_abc=1")));
        assertTrue(shadowOf(pedido).getRequestHeaders().contains(Pair.create("User-Agent", "Agente/1.0")));
        // The toast log is cleared first so an earlier toast cannot pass for a new one. Idling the
        // looper delivers the id 7 broadcast, for which no toast and no started activity are
        // expected.
        ShadowToast.reset();
        pantalla.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(pantalla).getNextStartedActivity());
    }

    /** Plays the WebView's part in reading the chooser's result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ResultadoDelElegidor {
        @Implementation
        protected static Uri[] parseResult(int resultado, Intent datos) {
            // Gives back the picked Uri only for RESULT_OK with data, and null otherwise.
            return resultado == Activity.RESULT_OK && datos != null && datos.getData() != null
                    ? new Uri[]{datos.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ResultadoDelElegidor.class)
    public void elArchivoElegidoLlegaALaPagina() {
        abrir(PAGINA);
        // A one-slot array lets the lambda store the value that the callback receives.
        Uri[][] recibido = new Uri[1][];
        ValueCallback<Uri[]> alTerminar = valor -> recibido[0] = valor;
        WebChromeClient.FileChooserParams parametros = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // True means the screen took over the chooser. It starts the chooser for a result, and
        // feeding that result back must hand the picked Uri to the page's callback.
        assertTrue(cromo().onShowFileChooser(web, alTerminar, parametros));
        Intent elegir = shadowOf(pantalla).getNextStartedActivityForResult().intent;
        Uri archivo = Uri.parse("content://archivos/1");
        shadowOf(pantalla).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(archivo));
        assertEquals(archivo, recibido[0][0]);
    }

    @Test
    public void laPantallaCompletaSeMuestraEncimaYVolverLaCierra() {
        abrir(PAGINA);
        View video = new View(pantalla);
        boolean[] cerrado = {false};
        cromo().onShowCustomView(video, () -> cerrado[0] = true);
        // The full-screen view is added straight onto the window's decor view, above the page.
        assertSame(pantalla.getWindow().getDecorView(), video.getParent());
        // Back first leaves full screen: the view is removed and its callback is notified, while
        // the activity stays open.
        pantalla.onBackPressed();
        assertNull(video.getParent());
        assertTrue(cerrado[0]);
        assertFalse(pantalla.isFinishing());
    }

    @Test
    public void enModoIngresoSeCierraAlHaberSesion() {
        // In login mode the screen stays open until a finished page finds a session, then closes
        // with a toast.
        abrir(new Intent().putExtra(WebActivity.EXTRA_URL, Sitio.INGRESAR).putExtra(WebActivity.EXTRA_INGRESO, true));
        cliente().onPageFinished(web, Sitio.INGRESAR);
        assertFalse(pantalla.isFinishing());
        // The cookie is set between the two finishes, so the second finish is the first one to see
        // a session.
        CookieManager.getInstance().setCookie(Sitio.BASE, "wordpress_logged_in_abc=1");
        cliente().onPageFinished(web, Sitio.MIS_CURSOS);
        assertTrue(pantalla.isFinishing());
        assertEquals("¡Listo! Ya ingresaste.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conBuscarSigueElEnlaceYCargandoQuedaHastaLlegar() {
        abrir(new Intent().putExtra(WebActivity.EXTRA_URL, Sitio.MIS_CURSOS)
                .putExtra(WebActivity.EXTRA_BUSCAR, Sitio.BUSCAR_CERTIFICADOS));
        cliente().onPageFinished(web, Sitio.MIS_CURSOS);
        // With a search extra, the first finish runs script looking for a link whose address
        // contains /certificados/.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("a[href*=\"/certificados/\"]"));
        assertTrue(seVe("Cargando…"));
        // A page that is not yet a certificates page keeps the loading label up.
        cliente().onPageFinished(web, Sitio.MIS_CURSOS + "cursos/");
        assertTrue(seVe("Cargando…"));
        // Reaching a certificates page hides the label and clears history, so back cannot return
        // to the pages passed on the way.
        cliente().onPageFinished(web, Sitio.MIS_CURSOS + "certificados/12/");
        assertFalse(seVe("Cargando…"));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }
}
