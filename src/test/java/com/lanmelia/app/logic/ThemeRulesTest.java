/*
 * Checks ThemePalette's hex rules, the accent family derived from one colour, palettes with a
 * custom accent over a skin, and ThemeStore.State's encode and decode round trip. Expected colours
 * are exact ARGB ints, so any change to a mixing ratio or to rounding shows up here.
 */
package com.lanmelia.app.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanmelia.app.data.ThemeStore;

import org.junit.Test;

/** Rules of the skins: hex colours, the derived accent family, custom accents and the stored theme state. */
public class ThemeRulesTest {

    @Test
    public void hexIsExactlySixDigitsParsedOpaqueAndFormattedLowerCase() {
        // A valid hex is "#" plus exactly six hex digits of either case, with no spaces, alpha or
        // short form.
        assertTrue(ThemePalette.isValidHex("#22d3ee"));
        assertTrue(ThemePalette.isValidHex("#ABCDEF"));
        for (String bad : new String[]{null, "", "22d3ee", "#fff", "#22d3ee0", "#ff22d3ee", "#22d3eg", " #22d3ee"}) {
            assertFalse(bad, ThemePalette.isValidHex(bad));
        }
        // parseHex forces alpha to 0xFF, and toHex drops alpha, lowercases and zero-pads to six
        // digits.
        assertEquals(0xFF123ABC, ThemePalette.parseHex("#123ABC"));
        assertEquals(0xFF000000, ThemePalette.parseHex("#000000"));
        assertEquals("#123abc", ThemePalette.toHex(0x80123ABC));
        assertEquals("#000001", ThemePalette.toHex(1));
    }

    @Test
    public void accentFamilyLeansTowardTheAccentsInkAndWashesOverWhite() {
        // A dark accent gets light ink, so its accent2 is lighter; a light accent's is darker.
        int[] dark = ThemePalette.deriveAccentFamily("#0F172A");
        // The values fit accent2 as the accent moved 30% toward its ink, red 15 + 240×0.3 = 87 =
        // 0x57, and the wash as 18% accent over white, 255 − 240×0.18 ≈ 212 = 0xD4.
        assertEquals(0xFF0F172A, dark[0]);
        assertEquals(0xFFFFFFFF, ThemePalette.onColorFor(dark[0]));
        assertEquals(0xFF575D6A, dark[1]);
        assertEquals(0xFFD4D5D9, dark[2]);
        int[] light = ThemePalette.deriveAccentFamily("#eab308");
        // The light accent takes dark ink, so accent2 moves down: red 234 − 217×0.3 ≈ 169 = 0xA9.
        assertEquals(0xFF111827, ThemePalette.onColorFor(light[0]));
        assertEquals(0xFFA98511, light[1]);
        assertEquals(0xFFFBF1D3, light[2]);
        // Without the "#" there is no family and the result is null.
        assertNull(ThemePalette.deriveAccentFamily("eab308"));
        // mix interpolates alpha too, and 127.5 rounds to 0x80 in every channel.
        assertEquals(0x80808080, ThemePalette.mix(0x00000000, 0xFFFFFFFF, 0.5d));
    }

    @Test
    public void customAccentKeepsTheSkinsSurfacesAndUnknownSkinsFallBackToCyber() {
        ThemePalette cyber = ThemePalette.byId("cyber");
        // The custom palette keeps the skin's id and surfaces, lowercases the hex and recomputes
        // onAccent from the new accent.
        ThemePalette c = ThemePalette.withCustomAccent("cyber", "#EAB308");
        assertTrue(c.customAccent);
        assertEquals("cyber", c.id);
        assertEquals("#eab308", c.accentHex);
        assertEquals(0xFFEAB308, c.accent);
        assertEquals(ThemePalette.onColorFor(0xFFEAB308), c.onAccent);
        assertEquals(cyber.bg, c.bg);
        assertEquals(cyber.card, c.card);
        assertEquals(cyber.text, c.text);
        assertEquals(cyber.swatchTo, c.swatchTo);
        // The soft wash is taken over the skin's card, as the built-in skins' own are.
        assertEquals(cyber.accentSoft, ThemePalette.withCustomAccent("cyber", cyber.accentHex).accentSoft);
        ThemePalette light = ThemePalette.byId("light");
        assertEquals(light.accentSoft, ThemePalette.withCustomAccent("light", light.accentHex).accentSoft);
        // Equality counts the custom flag, so the skin's own accent given as custom is not equal
        // to the built-in, yet hex case makes no difference.
        assertNotEquals(cyber, ThemePalette.withCustomAccent("cyber", cyber.accentHex));
        assertEquals(c, ThemePalette.withCustomAccent("cyber", "#eab308"));
        // An invalid accent gives the plain skin.
        assertSame(ThemePalette.byId("forest"), ThemePalette.withCustomAccent("forest", "yellow"));
        // Unknown or null skin ids (matched case-sensitively) fall back to cyber.
        assertSame(ThemePalette.BUILT_IN[0], ThemePalette.byId(null));
        assertSame(ThemePalette.BUILT_IN[0], ThemePalette.byId("Forest"));
        // An unknown skin with a valid accent gives the same palette as cyber with that accent.
        assertEquals(c, ThemePalette.withCustomAccent("nope", "#eab308"));
    }

    @Test
    public void themeStateDecodesOnlyUsableSkinsAndKeepsOnlyValidAccents() {
        // The constructor lowercases the accent, and encode then decode keeps theme, flag and
        // accent, which sameAs compares.
        ThemeStore.State s = new ThemeStore.State("forest", true, "#AABBCC");
        assertEquals("#aabbcc", s.accent);
        ThemeStore.State back = ThemeStore.decode(s.encode());
        assertEquals("forest", back.themeId);
        assertTrue(back.customAccent);
        assertTrue(back.sameAs(s));
        assertTrue(back.sameAs(new ThemeStore.State("forest", true, "#aabbcc")));
        assertFalse(back.sameAs(new ThemeStore.State("forest", false, "#aabbcc")));
        // palette() rebuilds the custom palette from the stored fields.
        assertEquals(ThemePalette.withCustomAccent("forest", "#aabbcc"), back.palette());

        // decode gives null for an unknown skin without an accent, for text that is not JSON and
        // for blank text.
        assertNull(ThemeStore.decode("{\"theme\":\"nope\"}"));
        assertNull(ThemeStore.decode("oops"));
        assertNull(ThemeStore.decode(" "));
        // An unknown skin that carries an accent is kept on cyber.
        ThemeStore.State unknown = ThemeStore.decode("{\"theme\":\"nope\",\"customAccent\":true,\"accent\":\"#123456\"}");
        assertEquals("cyber", unknown.themeId);
        assertEquals("#123456", unknown.accent);
        // An invalid custom accent turns custom off and takes the skin's own accent.
        ThemeStore.State invalid = ThemeStore.decode("{\"theme\":\"sky\",\"customAccent\":true,\"accent\":\"red\"}");
        assertFalse(invalid.customAccent);
        assertEquals(ThemePalette.byId("sky").accentHex, invalid.accent);
        assertSame(ThemePalette.byId("sky"), invalid.palette());
        // An empty object decodes to exactly the defaults.
        ThemeStore.State defaults = ThemeStore.State.defaults();
        assertTrue(defaults.sameAs(ThemeStore.decode("{}")));
    }
}
