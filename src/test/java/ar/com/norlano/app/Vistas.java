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

    /** Los textos que se ven, de arriba abajo. */
    static List<String> textos(View v) {
        List<String> lista = new ArrayList<>();
        if (!v.isShown()) return lista;
        if (v instanceof TextView) lista.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) lista.addAll(textos(g.getChildAt(i)));
        }
        return lista;
    }

    static List<String> textos(Activity a) {
        return textos(a.getWindow().getDecorView());
    }

    /** Toca lo que muestra ese texto: el texto mismo o la tarjeta que lo lleva. */
    static void tocar(Activity a, String texto) {
        View v = buscar(a.getWindow().getDecorView(), texto);
        if (v == null) throw new AssertionError("No se ve «" + texto + "» en " + textos(a));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static View buscar(View v, String texto) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hallada = buscar(g.getChildAt(i), texto);
                if (hallada != null) return hallada;
            }
        }
        return null;
    }

    private Vistas() {
    }
}
