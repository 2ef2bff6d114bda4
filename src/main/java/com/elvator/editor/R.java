package com.elvator.editor;

/**
 * 定义程序所需的各类资源ID，以供引用
 * */

public final class R {

	private R() {};

	public static final class string {
		private string() {}

		public static final int cn_en_traslate = 2131886639;
		public static final int cn_en_traslate_selection = 2131886640;
		public static final int copy_all = 2131886677;
		public static final int copy_all_with_append = 2131886678;
		public static final int copy_selection = 2131886684;
		public static final int copy_selection_with_append = 2131886685;
		public static final int del_selection = 2131886694;
		public static final int edit = 2131886721;
		public static final int edit_selection = 2131886729;
		public static final int find = 2131886846;
		public static final int line_switch = 2131886906;
		public static final int open_history = 2131887066;
		public static final int quit_edit = 2131887130;
		public static final int quit_selection = 2131887132;
		public static final int replace = 2131887197;
		public static final int save = 2131887213;
		public static final int save_as = 2131887216;
		public static final int save_as_note = 2131887217;
		public static final int save_to_file = 2131887220;
		public static final int selection_from_head = 2131887235;
		public static final int selection_start = 2131887236;
		public static final int selection_to_end = 2131887237;
		public static final int share = 2131887262;
		public static final int share_selection = 2131887263;
		public static final int shear_selection = 2131887265;
		public static final int open_file = 2131887064;
		public static final int teleprompter = 2131887394;
		public static final int teleprompter_settings = 2131887396;
		public static final int teleprompter_delay_setting = 2131887395;
		public static final int text_size_settings = 2131887410;
		public static final int voice_vol_settings = 2131887506;
		public static final int word_switch = 2131887511;
		public static final int hide_empty_lines = 2131886866;

		public final static int extract_bank_num = 2131886792;
		public final static int extract_content = 2131886793;
		public final static int extract_id = 2131886795;
		public final static int extract_tel = 2131886797;
		public final static int extract_url = 2131886798;
		public static final int extract_email = 2131886794;
		public static final int texttoaudio = 2131887432;
		public static final int texttoaudio_selection = 2131887433;
		public static final int use_tts_dm = 2131887494;
		public static final int use_tts_indepandent = 2131887495;
		public static final int use_tts_others = 2131887496;

		public static final int split_default = 2131887325;
		public static final int split_paragraph = 2131887327;
		public static final int split_sentence = 2131887328;
		public static final int split_custom = 2131887324;
		public static final int split_edit = 2131887326;
		public static final int update_clipboard = 2131887489;
		public static final int save_cloudclipboard = 2131887218;
		public static final int update_cloudclipboard = 2131887490;
		public static final int save_note = 2131887219;
		public static final int copy_lastread = 2131886682;
		public static final int super_search_selection = 2131887388;
		public static final int copy_lastread_with_append = 2131886683;
		public static final int clipboard_report = 2131886624;
		public static final int rm_words = 2131887211;
		public static final int rm_spaces = 2131887210;
		public static final int rm_headtail_spaces = 2131887208;
		public static final int rm_excessive_wrap = 2131887207;
		public static final int rm_all_wrap = 2131887206;
		public static final int rm_punctuations = 2131887209;
		public static final int count_line_charater = 2131886687;
		public static final int split_settings = 2131887329;
	}

	public static final class id {
		private id() {}

		public static final int linearlayout = 2131296658;
		public static final int text = 2131296952;
	}

	public static final class raw {
		private raw() {}
		public static final int dmeditor_helps = 2131820544;
	}

	public static final class layout {
        private layout() {}

        public static final int dmeditor_view = 2131492958;
    }
}
