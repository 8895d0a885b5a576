/*
 * Sitio's rules: what may be shared, what belongs to the shop, which outside hosts are allowed,
 * and how a link is tagged for sharing.
 */
package ar.com.norlano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SitioTest {

    @Test
    public void reglasDelSitio() {
        // Site pages, subdomains included, may be shared. Null, the home address, shop paths in
        // any letter case, account pages and outside hosts may not.
        assertTrue(Sitio.sePuedeCompartir("https://sitio-escuela.example/quesos/"));
        assertTrue(Sitio.sePuedeCompartir("https://blog.sitio-escuela.example/nota"));
        assertFalse(Sitio.sePuedeCompartir(null));
        assertFalse(Sitio.sePuedeCompartir(Sitio.INICIO_SITIO));
        assertFalse(Sitio.sePuedeCompartir("https://sitio-escuela.example/Tienda/"));
        assertFalse(Sitio.sePuedeCompartir("https://sitio-escuela.example/mi-cuenta/pedidos/"));
        assertFalse(Sitio.sePuedeCompartir("https://heyzine.com/libro"));

        // Shop paths match by whole segment and ignore case: /Carrito and /producto/ count, while
        // /productores/ does not even though it starts with the same letters.
        assertTrue(Sitio.esDeTienda("/Carrito"));
        assertTrue(Sitio.esDeTienda("/producto/queso/"));
        assertFalse(Sitio.esDeTienda("/productores/"));
        assertFalse(Sitio.esDeTienda(null));

        // A host matches exactly or as a subdomain after a dot, so a host that merely ends in the
        // same letters is refused.
        assertTrue(Sitio.hostPermitido("heyzine.com"));
        assertTrue(Sitio.hostPermitido("libros.heyzine.com"));
        assertFalse(Sitio.hostPermitido("otroheyzine.com"));
        assertFalse(Sitio.hostPermitido(null));

        // Old utm parameters are dropped wherever they sit and the others keep their order. The
        // share tags are then appended, so a=1&utm_source=x&a=2&utm_medium=y becomes a=1&a=2
        // followed by source app, medium compartido and the campaign.
        assertEquals("https://sitio-escuela.example/n/?a=1&a=2&utm_source=app&utm_medium=compartido"
                        + "&utm_campaign=escuela-alimentos",
                Sitio.paraCompartir("https://sitio-escuela.example/n/?a=1&utm_source=x&a=2&utm_medium=y"));
    }
}
