package com.solrelio.keyboard.latin;

public final class R {
    public static final class drawable {
        public static final int latin_keyboard_icon_en_us = 2131165366;
        public static final int sym_keyboard_delete = 2131165399;
        public static final int sym_keyboard_done = 2131165400;
        public static final int sym_keyboard_return = 2131165401;
        public static final int sym_keyboard_search = 2131165402;
        public static final int sym_keyboard_shift = 2131165403;
        public static final int sym_keyboard_space = 2131165404;
    }

    public static final class layout {
        public static final int latin_keyboard_input = 2131361852;
    }

    public static final class xml {
        public static final int latin_keyboard_method = 2131755039;
        public static final int latin_keyboard_qwerty = 2131755040;
        public static final int latin_keyboard_symbols = 2131755041;
        public static final int latin_keyboard_symbols_shift = 2131755042;
    }

    public static final class id {
        public static final int keyboard = 2131230890;
    }

    public static final class dimen {
        public static final int key_height = 2131099746;
        public static final int candidate_font_height = 2131099725;
        public static final int candidate_vertical_padding = 2131099726;
    }

    public static final class color {
        public static final int candidate_background = 2131034152;
        public static final int candidate_normal = 2131034153;
        public static final int candidate_other = 2131034154;
        public static final int candidate_recommended = 2131034155;
    }

    public static final class string {
        public static final int label_go_key = 2131558548;
        public static final int label_next_key = 2131558549;
        public static final int label_send_key = 2131558550;
        public static final int label_subtype_generic = 2131558551;
        public static final int ime_name = 2131558542;
        public static final int word_separators = 2131558647;
    }
}
