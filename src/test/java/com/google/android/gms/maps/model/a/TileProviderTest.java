/*
 * Checks a tile request across the binder: an anonymous i.a answers by zoom, i.a.a turns its
 * binder into a separate proxy object, and the tile's width, height and bytes, or null, are read
 * back through that proxy.
 */
package com.google.android.gms.maps.model.a;

import com.google.android.gms.maps.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TileProviderTest {
    /** A tile request through the binder's proxy returns the provider's tile, or null. */
    @Test
    public void proxyReturnsProvidersTileOrNull() throws Exception {
        i.a provider = new i.a() {
            @Override
            public Tile a(int x, int y, int zoom) {
                // Zoom 0 gives null so the empty reply is exercised; any other zoom becomes the
                // first data byte, so zoom 3 must come back as {3, 7}.
                return zoom == 0 ? null : new Tile(x, y, new byte[] {(byte) zoom, 7});
            }
        };
        i proxy = i.a.a(provider.asBinder());
        assertNotSame(provider, proxy);
        Tile tile = proxy.a(256, 128, 3);
        assertEquals(256, tile.width);
        assertEquals(128, tile.height);
        assertArrayEquals(new byte[] {3, 7}, tile.data);
        assertNull(proxy.a(1, 2, 0));
    }
}
