package org.talrelix.terminal;

/**
 * Generated resource reference class.
 * This allows Java code to reference the generated resources.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int terminal_selection_copy = 0x7f0f0199;
        public static int terminal_selection_mode_character = 0x7f0f019a;
        public static int terminal_selection_mode_line = 0x7f0f019b;
        public static int terminal_selection_mode_word = 0x7f0f019c;
        public static int terminal_selection_more_options = 0x7f0f019d;
        public static int terminal_selection_more_options_description = 0x7f0f019e;
        public static int terminal_selection_paste = 0x7f0f019f;
        public static int terminal_selection_select_all = 0x7f0f01a0;
        public static int terminal_selection_share = 0x7f0f01a1;
    }
}
