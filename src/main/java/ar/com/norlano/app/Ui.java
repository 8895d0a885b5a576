/*
 * Supplies the shared palette, dp conversion, fonts and view factories that every screen uses to
 * build its layout in code. Most factories rest on texto, which applies the cached Poppins fonts,
 * and on fondo, which wraps a rounded shape in a ripple. botonGrande, botonBarra and tarjeta
 * combine these two into touchable views. conBordes wraps a screen's root view so its content is
 * padded clear of the system bars, keyboard and cutout once the window draws edge to edge. The
 * font caches are static fields shared by every screen.
 */
package ar.com.norlano.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Colores, medidas y piezas comunes de todas las pantallas.
 */
final class Ui {

    /* Paleta de colores. */
    static final int BLANCO = 0xFFFFFFFF;
    static final int TARJETA = 0xFFFFFDF8;
    static final int CARBON = 0xFF212121;
    static final int AMBAR = 0xFFF7A600;
    static final int VERDE = 0xFF142B25;
    static final int VERDE_MEDIO = 0xFF5F7D1A;
    static final int SALVIA = 0xFFC9C6BA;
    static final int PILDORA = 0xFFE8EEDC;
    static final int BORDE = 0xFFDEDACE;
    static final int CREMA = 0xFFFAF7EF;
    static final int TEXTO = 0xFF292823;
    static final int TEXTO_SUAVE = 0xFF5C5B53;
    static final int WHATSAPP = 0xFF1B7A43;

    /**
     * Shorthands for the layout-params size constants used throughout the factories.
     */
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /* Banderas de borde a borde para versiones anteriores a la 30. */
    static final int FLAGS_BORDE_A_BORDE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Multiplies by the display density and rounds to whole pixels; for example, at a density of
     * 2.75, 16 dp gives 44 px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /**
     * Abre la ventana de borde a borde y rodea el contenido con un marco del color de las barras,
     * que toma como relleno el espacio de las barras del sistema, el teclado y el recorte.
     */
    static View conBordes(Activity a, View contenido) {
        Window w = a.getWindow();
        // On API 30 and later the window stops fitting system windows; earlier versions set the
        // legacy visibility flags held in FLAGS_BORDE_A_BORDE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
        } else {
            w.getDecorView().setSystemUiVisibility(FLAGS_BORDE_A_BORDE);
        }
        // The bars use the frame's own color, so the padded strips around the content blend with
        // them.
        w.setStatusBarColor(CARBON);
        w.setNavigationBarColor(CARBON);
        FrameLayout marco = new FrameLayout(a);
        marco.setBackgroundColor(CARBON);
        marco.addView(contenido, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The listener re-applies padding on every insets dispatch, so showing the keyboard or
        // rotating re-pads the frame; returning the insets unconsumed lets child views still
        // receive them.
        marco.setOnApplyWindowInsetsListener((v, insets) -> {
            int l;
            int t;
            int r;
            int b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Asking for the union of system bars, keyboard and cutout yields the largest
                // inset per side, so while the keyboard is open its height replaces the navigation
                // bar at the bottom.
                Insets barras = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                l = barras.left;
                t = barras.top;
                r = barras.right;
                b = barras.bottom;
            } else {
                // Older APIs have no typed insets, so the system window insets serve as the whole
                // padding.
                l = insets.getSystemWindowInsetLeft();
                t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, b);
            return insets;
        });
        return marco;
    }

    /** Fondo con esquinas, borde opcional y efecto ámbar al tocarlo. */
    static Drawable fondo(Context c, int color, float radioDp, int borde, float bordeDp) {
        // The shape draws the visible color and corners; a stroke is added only when bordeDp is
        // above zero, so 0 means no border.
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radioDp));
        if (bordeDp > 0) {
            g.setStroke(dp(c, bordeDp), borde);
        }
        // The mask only limits the ripple to the same rounded corners; its color is never drawn.
        GradientDrawable mascara = new GradientDrawable();
        mascara.setColor(BLANCO);
        mascara.setCornerRadius(dp(c, radioDp));
        return new RippleDrawable(ColorStateList.valueOf(0x40F7A600), g, mascara);
    }

    static TextView texto(Context c, String s, float sp, int color, boolean negrita) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setLineSpacing(0, 1.15f);
        t.setTypeface(negrita ? letraNegrita(c) : letra(c));
        return t;
    }

    /**
     * Lazily filled caches shared across all contexts; once set they are never reset, even when
     * they hold a fallback face.
     */
    private static Typeface poppins;
    private static Typeface poppinsNegrita;
    private static Typeface poppinsMedia;

    /**
     * Letras cargadas desde los assets y guardadas tras el primer uso; si no cargan,
     * se usa la del sistema.
     */
    static Typeface letra(Context c) {
        // On failure the fallback is stored here, so later calls do not retry loading the asset.
        if (poppins == null) {
            poppins = cargar(c, "Poppins-Regular.ttf", Typeface.DEFAULT);
        }
        return poppins;
    }

    static Typeface letraNegrita(Context c) {
        if (poppinsNegrita == null) {
            poppinsNegrita = cargar(c, "Poppins-SemiBold.ttf", Typeface.DEFAULT_BOLD);
        }
        return poppinsNegrita;
    }

    /**
     * Poppins Medium; si no carga, la negrita del sistema.
     */
    static Typeface letraMedia(Context c) {
        if (poppinsMedia == null) {
            poppinsMedia = cargar(c, "Poppins-Medium.ttf", Typeface.DEFAULT_BOLD);
        }
        return poppinsMedia;
    }

    private static Typeface cargar(Context c, String archivo, Typeface siFalla) {
        try {
            // Files are looked up under the "fuentes" assets folder; createFromAsset throws a
            // RuntimeException when the font is missing or unreadable, which is caught below.
            return Typeface.createFromAsset(c.getAssets(), "fuentes/" + archivo);
        } catch (RuntimeException e) {
            return siFalla;
        }
    }

    /** La rayita ámbar que va bajo los títulos. */
    static View rayita(Context c, float anchoDp) {
        View v = new View(c);
        GradientDrawable g = new GradientDrawable();
        g.setColor(AMBAR);
        g.setCornerRadius(dp(c, 3));
        v.setBackground(g);
        // The params are LinearLayout ones, so the bar expects a LinearLayout parent; its height
        // is fixed at 4 dp.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, anchoDp), dp(c, 4)));
        return v;
    }

    static LinearLayout tituloSeccion(Context c, String s) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        TextView t = texto(c, s, 21, VERDE, true);
        // The heading flag exists only from API 28; on older versions the title is read as plain
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            t.setAccessibilityHeading(true);
        }
        l.addView(t);
        View r = rayita(c, 44);
        ((LinearLayout.LayoutParams) r.getLayoutParams()).topMargin = dp(c, 4);
        l.addView(r);
        return l;
    }

    /**
     * Only vertical margins are set here; callers such as tarjeta add the side margins themselves.
     */
    static LinearLayout.LayoutParams conMargen(Context c, int ancho, int alto, float arriba, float abajo) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ancho, alto);
        p.topMargin = dp(c, arriba);
        p.bottomMargin = dp(c, abajo);
        return p;
    }

    /**
     * Botón grande: sobre fondo claro lleva borde verde, sobre fondo oscuro lleva sombra.
     */
    static TextView botonGrande(Context c, String s, int fondo, int letra, View.OnClickListener click) {
        TextView b = texto(c, s, 21, letra, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 64));
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        // Light means an exact match with one of three palette colors; any other color, even a
        // pale one, gets no border and a 2 dp elevation instead.
        boolean claro = fondo == BLANCO || fondo == CREMA || fondo == TARJETA;
        // Passing 0 as the border width makes fondo skip the stroke.
        b.setBackground(fondo(c, fondo, 12, VERDE, claro ? 2 : 0));
        if (!claro) {
            b.setElevation(dp(c, 2));
        }
        // Clickable and focusable so the TextView takes touches and keyboard or accessibility
        // focus.
        b.setClickable(true);
        b.setFocusable(true);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Botón chico de la barra, con su descripción para la accesibilidad.
     */
    static TextView botonBarra(Context c, String s, String descripcion, View.OnClickListener click) {
        TextView b = texto(c, s, 18, BLANCO, true);
        b.setGravity(Gravity.CENTER);
        // The 48 dp minimums keep the touch target at least 48 by 48 dp, even for a one-character
        // label.
        b.setMinHeight(dp(c, 48));
        b.setMinWidth(dp(c, 48));
        b.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        b.setBackground(fondo(c, 0xFF2E2E2E, 10, BLANCO & 0x66FFFFFF, 1.5f));
        b.setContentDescription(descripcion);
        b.setClickable(true);
        b.setFocusable(true);
        b.setOnClickListener(click);
        return b;
    }

    /** Tarjeta con ícono, título, detalle opcional y flecha. */
    static LinearLayout tarjeta(Context c, String icono, String titulo, String detalle, int fondo, int letra, int letraSuave, View.OnClickListener click) {
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.HORIZONTAL);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinimumHeight(dp(c, 92));
        t.setPadding(dp(c, 14), dp(c, 14), dp(c, 12), dp(c, 14));
        // Unlike botonGrande, CREMA does not count as light here; light cards are always drawn on
        // TARJETA with a 1 dp BORDE stroke, and other cards on their own color with no stroke.
        boolean clara = fondo == BLANCO || fondo == TARJETA;
        t.setBackground(fondo(c, clara ? TARJETA : fondo, 18, BORDE, clara ? 1 : 0));
        t.setElevation(dp(c, 2));
        t.setClickable(true);
        t.setFocusable(true);
        t.setOnClickListener(click);
        TextView iconoView = texto(c, icono, 28, letra, false);
        /* El ícono usa la letra del sistema en lugar de Poppins. */
        iconoView.setTypeface(Typeface.DEFAULT);
        iconoView.setGravity(Gravity.CENTER);
        iconoView.setIncludeFontPadding(false);
        /* Círculo de fondo para el ícono, que la accesibilidad no lee. */
        GradientDrawable circulo = new GradientDrawable();
        circulo.setShape(GradientDrawable.OVAL);
        // Light cards get PILDORA behind the icon; dark cards get a fixed translucent tint.
        circulo.setColor(clara ? PILDORA : 0x26FFFFFF);
        iconoView.setBackground(circulo);
        // The icon and the arrow are hidden from accessibility, so the card is announced through
        // its title and detail text.
        iconoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        t.addView(iconoView, new LinearLayout.LayoutParams(dp(c, 56), dp(c, 56)));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 14), 0, dp(c, 4), 0);
        col.addView(texto(c, titulo, 21, clara ? VERDE : letra, true));
        if (detalle != null) {
            col.addView(texto(c, detalle, 17, letraSuave, false));
        }
        // Zero width with weight 1 lets the text column take all the space left after the 56 dp
        // icon and the arrow.
        t.addView(col, new LinearLayout.LayoutParams(0, WRAP, 1));
        // The arrow is a single right-pointing angle quotation mark drawn as text.
        TextView flecha = texto(c, "\u203A", 36, clara ? VERDE_MEDIO : letraSuave, false);
        flecha.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        t.addView(flecha);
        // The 14 dp bottom margin spaces cards in a vertical stack; each side gets 2 dp.
        LinearLayout.LayoutParams lp = conMargen(c, MATCH, WRAP, 0, 14);
        lp.leftMargin = dp(c, 2);
        lp.rightMargin = dp(c, 2);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Private constructor keeps the class static-only.
     */
    private Ui() {
    }
}
