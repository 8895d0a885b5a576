/*
 * Test helper: reads the texts a screen shows and touches a view by its text, as a person would.
 */
package ar.com.norlano.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Vistas {

    /** Las vistas que se ven, de arriba abajo. */
    private static List<View> vistas(View v) {
        List<View> lista = new ArrayList<>();
        if (!v.isShown()) return lista;
        lista.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) lista.addAll(vistas(g.getChildAt(i)));
        }
        return lista;
    }

    /** Los textos que se ven, de arriba abajo. */
    static List<String> textos(Activity a) {
        List<String> lista = new ArrayList<>();
        for (View v : vistas(a.getWindow().getDecorView())) {
            if (v instanceof TextView) lista.add(((TextView) v).getText().toString());
        }
        return lista;
    }

    /** Toca lo que muestra ese texto: el texto mismo o la tarjeta que lo lleva. */
    static void tocar(Activity a, String texto) {
        for (View v : vistas(a.getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) {
                while (!v.isClickable()) v = (View) v.getParent();
                v.performClick();
                return;
            }
        }
        throw new AssertionError("No se ve «" + texto + "» en " + textos(a));
    }

    private Vistas() {
    }
}
