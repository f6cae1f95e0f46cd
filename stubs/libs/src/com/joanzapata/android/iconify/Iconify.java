// Stand-in for com.joanzapata.android.iconify.Iconify (Android-Iconify, not served here): only the
// Font Awesome icons the app names.
package com.joanzapata.android.iconify;

public final class Iconify {

    private Iconify() {
    }

    /** A Font Awesome icon and its character in the font. */
    public enum IconValue {
        fa_clock_o('\uf017'),
        fa_comments('\uf086'),
        fa_map_marker('\uf041'),
        fa_paper_plane('\uf1d8'),
        fa_repeat('\uf01e'),
        fa_search('\uf002');

        private final char character;

        IconValue(char character) {
            this.character = character;
        }

        public char character() {
            return character;
        }
    }
}
