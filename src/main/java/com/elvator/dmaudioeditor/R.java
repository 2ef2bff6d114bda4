package com.elvator.dmaudioeditor;

public final class R {

    public static final class attr {
        public static final int circlecolor = 2130968779;
        public static final int duration = 2130968925;
        public static final int radius = 2130969367;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131099697;
        public static final int colorPrimary = 2131099721;
        public static final int purple_200 = 2131099921;
        public static final int purple_500 = 2131099922;
        public static final int purple_700 = 2131099923;
        public static final int teal_200 = 2131099941;
        public static final int teal_700 = 2131099942;
        public static final int white = 2131099967;

        private color() {
        }
    }

    public static final class drawable {
        public static final int button_play_style = 2131230876;
        public static final int ic_launcher_background = 2131230919;
        public static final int ic_launcher_foreground = 2131230921;
        public static final int playbg = 2131231051;
        public static final int recording = 2131231054;
        public static final int seekbar_android_style = 2131231065;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bg_view = 2131296412;
        public static final int button_grid = 2131296425;
        public static final int current_time = 2131296469;
        public static final int currenttime = 2131296470;
        public static final int duration = 2131296509;
        public static final int help_str = 2131296562;
        public static final int imageView1 = 2131296579;
        public static final int img_mic = 2131296584;
        public static final int iv_image = 2131296623;
        public static final int linearLayout1 = 2131296656;
        public static final int linearlayout = 2131296658;
        public static final int loading_bass = 2131296676;
        public static final int loading_text = 2131296678;
        public static final int musicname = 2131296750;
        public static final int op_tips = 2131296770;
        public static final int play_view = 2131296790;
        public static final int progress_bg = 2131296796;
        public static final int record_state = 2131296806;
        public static final int sample_text = 2131296834;
        public static final int seekBar1 = 2131296861;
        public static final int songName = 2131296899;
        public static final int text_duration = 2131296965;
        public static final int tv_play_params = 2131297047;
        public static final int view_recording = 2131297080;
        public static final int volume_content = 2131297091;
        public static final int volume_seekbar = 2131297092;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_image_viewer = 2131492892;
        public static final int activity_main = 2131492893;
        public static final int activity_playing = 2131492894;
        public static final int activity_recording = 2131492895;
        public static final int dialog_loading = 2131492955;
        public static final int item_play_button = 2131492990;
        public static final int playmusic = 2131493056;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int end_tone = 2131820545;
        public static final int start_tone = 2131820547;

        private raw() {
        }
    }

    public static final class string {
        public static final int about = 2131886114;
        public static final int about_hotline = 2131886115;
        public static final int about_icp = 2131886116;
        public static final int about_icp_number = 2131886117;
        public static final int about_version = 2131886118;
        public static final int about_website = 2131886119;
        public static final int add = 2131886127;
        public static final int add_fade_in_out = 2131886129;
        public static final int add_fade_in_out_duration = 2131886130;
        public static final int add_fade_in_out_time = 2131886131;
        public static final int adjust_timeline = 2131886141;
        public static final int agc_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 2131886144;
        public static final int agc_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 2131886145;
        public static final int agc_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 2131886146;
        public static final int agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA = 2131886147;
        public static final int agc_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 2131886148;
        public static final int agc_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 2131886149;
        public static final int agc_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 2131886150;
        public static final int agc_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 2131886151;
        public static final int agc_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 2131886152;
        public static final int agc_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 2131886153;
        public static final int agc_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 2131886154;
        public static final int agc_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 2131886155;
        public static final int agc_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 2131886156;
        public static final int agc_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 2131886157;
        public static final int agc_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 2131886158;
        public static final int agc_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 2131886159;
        public static final int agc_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 2131886160;
        public static final int agc_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 2131886161;
        public static final int agc_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131886162;
        public static final int agc_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131886163;
        public static final int agc_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131886164;
        public static final int agc_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131886165;
        public static final int agc_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131886166;
        public static final int agc_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131886167;
        public static final int agc_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131886168;
        public static final int agc_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131886169;
        public static final int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131886170;
        public static final int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC = 2131886171;
        public static final int agc_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131886172;
        public static final int agc_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131886173;
        public static final int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F = 2131886174;
        public static final int agc_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131886175;
        public static final int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767 = 2131886176;
        public static final int agc_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131886177;
        public static final int ai_audio_arrangement = 2131886178;
        public static final int ai_audio_character_library = 2131886179;
        public static final int ai_audio_character_matches = 2131886180;
        public static final int ai_audio_chat_generate = 2131886181;
        public static final int ai_audio_chat_idea = 2131886182;
        public static final int ai_audio_compile = 2131886183;
        public static final int ai_audio_compile_settings = 2131886184;
        public static final int ai_audio_edit_prompt = 2131886185;
        public static final int ai_audio_generate = 2131886186;
        public static final int ai_audio_manual_input = 2131886187;
        public static final int ai_audio_mode = 2131886188;
        public static final int ai_audio_my_audio = 2131886189;
        public static final int ai_audio_my_collections = 2131886190;
        public static final int ai_audio_my_shares = 2131886191;
        public static final int ai_audio_new_chat = 2131886192;
        public static final int ai_audio_output_config = 2131886193;
        public static final int ai_audio_project_create = 2131886194;
        public static final int ai_audio_project_settings = 2131886195;
        public static final int ai_audio_reference_select = 2131886196;
        public static final int ai_audio_references = 2131886197;
        public static final int ai_audio_scene_favorites = 2131886198;
        public static final int ai_audio_scene_type = 2131886199;
        public static final int ai_audio_source_text = 2131886200;
        public static final int ai_audio_story_content = 2131886201;
        public static final int ai_audio_storyboard_list = 2131886202;
        public static final int ai_audio_storyboard_workspace = 2131886203;
        public static final int ai_audio_submit_storyboard = 2131886204;
        public static final int ai_audio_task_list = 2131886205;
        public static final int ai_audio_template = 2131886206;
        public static final int ai_audio_text = 2131886207;
        public static final int ai_audio_title = 2131886208;
        public static final int ai_audio_watermark = 2131886209;
        public static final int ai_audio_work_title = 2131886210;
        public static final int ai_dubbing_bgs = 2131886211;
        public static final int ai_dubbing_confirm_exit_synthesizing = 2131886212;
        public static final int ai_dubbing_confirm_exit_unsaved = 2131886213;
        public static final int ai_dubbing_input_text = 2131886214;
        public static final int ai_dubbing_pitch = 2131886215;
        public static final int ai_dubbing_scn = 2131886216;
        public static final int ai_dubbing_speed = 2131886217;
        public static final int ai_dubbing_start = 2131886218;
        public static final int ai_dubbing_style = 2131886219;
        public static final int ai_dubbing_volume = 2131886220;
        public static final int ai_music_add_instrumental = 2131886221;
        public static final int ai_music_add_vocals = 2131886222;
        public static final int ai_music_ai_generate_input = 2131886223;
        public static final int ai_music_ai_generate_prompt = 2131886224;
        public static final int ai_music_ai_generate_start = 2131886225;
        public static final int ai_music_ai_generate_style = 2131886226;
        public static final int ai_music_audio_source = 2131886227;
        public static final int ai_music_audio_source_copyright_history_upload = 2131886228;
        public static final int ai_music_audio_source_history_upload = 2131886229;
        public static final int ai_music_audio_source_system = 2131886230;
        public static final int ai_music_audio_source_task = 2131886231;
        public static final int ai_music_audio_source_upload = 2131886232;
        public static final int ai_music_audio_source_upload_copyright_description = 2131886233;
        public static final int ai_music_audio_source_upload_description = 2131886234;
        public static final int ai_music_audio_weight = 2131886235;
        public static final int ai_music_audio_weight_description = 2131886236;
        public static final int ai_music_cancel_collect = 2131886237;
        public static final int ai_music_cancel_share = 2131886238;
        public static final int ai_music_category = 2131886239;
        public static final int ai_music_check = 2131886240;
        public static final int ai_music_check_lyc = 2131886241;
        public static final int ai_music_check_lyc_section = 2131886242;
        public static final int ai_music_collect = 2131886243;
        public static final int ai_music_collection_count = 2131886244;
        public static final int ai_music_content_type_select = 2131886245;
        public static final int ai_music_continue_at = 2131886246;
        public static final int ai_music_copy_lyc = 2131886247;
        public static final int ai_music_copyright_audio_name = 2131886248;
        public static final int ai_music_copyright_cover_process = 2131886249;
        public static final int ai_music_copyright_enhance_heavy = 2131886250;
        public static final int ai_music_copyright_enhance_light = 2131886251;
        public static final int ai_music_copyright_enhance_medium = 2131886252;
        public static final int ai_music_copyright_enhance_off = 2131886253;
        public static final int ai_music_copyright_hf_cut = 2131886254;
        public static final int ai_music_copyright_is_instrumental = 2131886255;
        public static final int ai_music_copyright_lyrics_submit_enhance = 2131886256;
        public static final int ai_music_copyright_lyrics_submit_enhance_desc = 2131886257;
        public static final int ai_music_copyright_notice = 2131886258;
        public static final int ai_music_copyright_pitch = 2131886259;
        public static final int ai_music_copyright_preview = 2131886260;
        public static final int ai_music_copyright_rewrite = 2131886261;
        public static final int ai_music_copyright_rewrite_guide_desc = 2131886262;
        public static final int ai_music_copyright_rewrite_guide_title = 2131886263;
        public static final int ai_music_copyright_speed = 2131886264;
        public static final int ai_music_copyright_start_process = 2131886265;
        public static final int ai_music_copyright_start_upload = 2131886266;
        public static final int ai_music_copyright_upload_enhance = 2131886267;
        public static final int ai_music_copyright_upload_enhance_desc = 2131886268;
        public static final int ai_music_copyright_upload_error_busy = 2131886269;
        public static final int ai_music_copyright_upload_error_lyrics = 2131886270;
        public static final int ai_music_copyright_upload_list_title = 2131886271;
        public static final int ai_music_copyright_upload_permanent_tip = 2131886272;
        public static final int ai_music_copyright_upload_process_tip = 2131886273;
        public static final int ai_music_copyright_upload_tip = 2131886274;
        public static final int ai_music_copyright_volume = 2131886275;
        public static final int ai_music_create_time = 2131886276;
        public static final int ai_music_creator = 2131886277;
        public static final int ai_music_custom_negative_input_hint = 2131886278;
        public static final int ai_music_custom_negative_style = 2131886279;
        public static final int ai_music_custom_style = 2131886280;
        public static final int ai_music_custom_style_input_hint = 2131886281;
        public static final int ai_music_download = 2131886282;
        public static final int ai_music_download_count = 2131886283;
        public static final int ai_music_download_url = 2131886284;
        public static final int ai_music_duration = 2131886285;
        public static final int ai_music_end_time = 2131886286;
        public static final int ai_music_full_track_separation = 2131886287;
        public static final int ai_music_gen_language = 2131886288;
        public static final int ai_music_gender = 2131886289;
        public static final int ai_music_gender_description = 2131886290;
        public static final int ai_music_generate_lyrics = 2131886291;
        public static final int ai_music_generate_mp4 = 2131886292;
        public static final int ai_music_generate_music = 2131886293;
        public static final int ai_music_generate_pure_music = 2131886294;
        public static final int ai_music_generate_sound = 2131886295;
        public static final int ai_music_lyrics = 2131886296;
        public static final int ai_music_lyrics_ai_generate = 2131886297;
        public static final int ai_music_lyrics_confirm = 2131886298;
        public static final int ai_music_lyrics_label = 2131886299;
        public static final int ai_music_lyrics_manual_input = 2131886300;
        public static final int ai_music_lyrics_select_from_task = 2131886301;
        public static final int ai_music_manual_input = 2131886302;
        public static final int ai_music_model = 2131886303;
        public static final int ai_music_model_label = 2131886304;
        public static final int ai_music_music_square = 2131886305;
        public static final int ai_music_my_collections = 2131886306;
        public static final int ai_music_my_creations = 2131886307;
        public static final int ai_music_my_music = 2131886308;
        public static final int ai_music_my_persona = 2131886309;
        public static final int ai_music_my_shares = 2131886310;
        public static final int ai_music_my_upload_file = 2131886311;
        public static final int ai_music_negative_tags = 2131886312;
        public static final int ai_music_negative_tags_description = 2131886313;
        public static final int ai_music_not_supported = 2131886314;
        public static final int ai_music_persona_delete = 2131886315;
        public static final int ai_music_persona_generate = 2131886316;
        public static final int ai_music_persona_id = 2131886317;
        public static final int ai_music_persona_introduction = 2131886318;
        public static final int ai_music_persona_list = 2131886319;
        public static final int ai_music_persona_name = 2131886320;
        public static final int ai_music_persona_play_audio = 2131886321;
        public static final int ai_music_persona_select = 2131886322;
        public static final int ai_music_persona_select_description = 2131886323;
        public static final int ai_music_persona_start_generate = 2131886324;
        public static final int ai_music_play = 2131886325;
        public static final int ai_music_play_count = 2131886326;
        public static final int ai_music_prompt = 2131886327;
        public static final int ai_music_prompt_col_direct = 2131886328;
        public static final int ai_music_prompt_col_entered = 2131886329;
        public static final int ai_music_prompt_col_optimize = 2131886330;
        public static final int ai_music_prompt_optimize_en = 2131886331;
        public static final int ai_music_prompt_optimize_hint = 2131886332;
        public static final int ai_music_prompt_optimize_zh = 2131886333;
        public static final int ai_music_publish = 2131886334;
        public static final int ai_music_publish_to_dmlife = 2131886335;
        public static final int ai_music_publish_to_dmmusic = 2131886336;
        public static final int ai_music_publish_to_hall = 2131886337;
        public static final int ai_music_regenerate = 2131886338;
        public static final int ai_music_replace_segment = 2131886339;
        public static final int ai_music_reward = 2131886340;
        public static final int ai_music_reward_count = 2131886341;
        public static final int ai_music_rewrite = 2131886342;
        public static final int ai_music_sample_rate = 2131886343;
        public static final int ai_music_save_lyc = 2131886344;
        public static final int ai_music_search = 2131886345;
        public static final int ai_music_select = 2131886346;
        public static final int ai_music_share = 2131886347;
        public static final int ai_music_song_detail = 2131886348;
        public static final int ai_music_song_image = 2131886349;
        public static final int ai_music_song_link_download = 2131886350;
        public static final int ai_music_song_link_play = 2131886351;
        public static final int ai_music_song_name = 2131886352;
        public static final int ai_music_song_name_label = 2131886353;
        public static final int ai_music_sort_collection = 2131886354;
        public static final int ai_music_sort_download = 2131886355;
        public static final int ai_music_sort_hot = 2131886356;
        public static final int ai_music_sort_latest = 2131886357;
        public static final int ai_music_sort_reward = 2131886358;
        public static final int ai_music_sort_select = 2131886359;
        public static final int ai_music_sound_bpm = 2131886360;
        public static final int ai_music_sound_effect_desc = 2131886361;
        public static final int ai_music_sound_effect_help_detail = 2131886362;
        public static final int ai_music_sound_key = 2131886363;
        public static final int ai_music_sound_play_type = 2131886364;
        public static final int ai_music_start_add_instrumental = 2131886365;
        public static final int ai_music_start_add_vocals = 2131886366;
        public static final int ai_music_start_copyright_rewrite = 2131886367;
        public static final int ai_music_start_extend = 2131886368;
        public static final int ai_music_start_generate = 2131886369;
        public static final int ai_music_start_replace = 2131886370;
        public static final int ai_music_start_rewrite = 2131886371;
        public static final int ai_music_start_separation = 2131886372;
        public static final int ai_music_start_time = 2131886373;
        public static final int ai_music_style = 2131886374;
        public static final int ai_music_style_select = 2131886375;
        public static final int ai_music_style_weight = 2131886376;
        public static final int ai_music_style_weight_description = 2131886377;
        public static final int ai_music_sync_to_dmlife = 2131886378;
        public static final int ai_music_tags = 2131886379;
        public static final int ai_music_task_edit_again = 2131886380;
        public static final int ai_music_task_list = 2131886381;
        public static final int ai_music_title = 2131886382;
        public static final int ai_music_tp = 2131886383;
        public static final int ai_music_type = 2131886384;
        public static final int ai_music_type_select = 2131886385;
        public static final int ai_music_upload_extend = 2131886386;
        public static final int ai_music_upload_zone_copyright = 2131886387;
        public static final int ai_music_upload_zone_normal = 2131886388;
        public static final int ai_music_upload_zone_normal_tip = 2131886389;
        public static final int ai_music_view_creator_works = 2131886390;
        public static final int ai_music_vocal_separation = 2131886391;
        public static final int ai_music_weirdness_constraint = 2131886392;
        public static final int ai_music_weirdness_constraint_description = 2131886393;
        public static final int ai_music_withdraw_from_hall = 2131886394;
        public static final int ai_source_separation_audio_source = 2131886395;
        public static final int ai_source_separation_model_select = 2131886396;
        public static final int ai_source_separation_models = 2131886397;
        public static final int ai_source_separation_my_creations = 2131886398;
        public static final int ai_source_separation_output_format = 2131886399;
        public static final int ai_source_separation_params = 2131886400;
        public static final int ai_source_separation_start = 2131886401;
        public static final int ai_source_separation_start_1 = 2131886402;
        public static final int ai_source_separation_start_2 = 2131886403;
        public static final int ai_source_separation_start_3 = 2131886404;
        public static final int ai_source_separation_start_4 = 2131886405;
        public static final int ai_source_separation_start_separation = 2131886406;
        public static final int ai_source_separation_task_list = 2131886407;
        public static final int ai_source_separation_title = 2131886408;
        public static final int ai_spark_tts = 2131886409;
        public static final int app_name = 2131886430;
        public static final int audio_change_of_voice = 2131886435;
        public static final int audio_change_pos = 2131886436;
        public static final int audio_check_source = 2131886437;
        public static final int audio_clone = 2131886439;
        public static final int audio_copy = 2131886440;
        public static final int audio_copy_from_start = 2131886442;
        public static final int audio_cut = 2131886444;
        public static final int audio_cut_to_end = 2131886445;
        public static final int audio_delete = 2131886446;
        public static final int audio_effect = 2131886448;
        public static final int audio_equalizer = 2131886449;
        public static final int audio_export_from_start = 2131886462;
        public static final int audio_fade_in_out = 2131886493;
        public static final int audio_instrument_extraction = 2131886528;
        public static final int audio_move_to_track = 2131886530;
        public static final int audio_mute = 2131886531;
        public static final int audio_name = 2131886532;
        public static final int audio_paste = 2131886534;
        public static final int audio_reduce_noise = 2131886535;
        public static final int audio_rename = 2131886536;
        public static final int audio_save_from_start = 2131886538;
        public static final int audio_solo = 2131886542;
        public static final int audio_sound_separation = 2131886547;
        public static final int audio_space_effect = 2131886548;
        public static final int audio_spatial_orientation = 2131886550;
        public static final int audio_speed = 2131886551;
        public static final int audio_split = 2131886553;
        public static final int audio_tone = 2131886554;
        public static final int audio_unselect = 2131886557;
        public static final int audio_volume = 2131886558;
        public static final int audio_volume_envelope = 2131886559;
        public static final int author = 2131886561;
        public static final int bata_remark_desc = 2131886573;
        public static final int batch_edit_add_files = 2131886574;
        public static final int batch_edit_effect_environment = 2131886575;
        public static final int batch_edit_effect_equalizer = 2131886576;
        public static final int batch_edit_effect_noise_reduction = 2131886577;
        public static final int batch_edit_effect_sound_field = 2131886578;
        public static final int batch_edit_effect_style = 2131886579;
        public static final int batch_edit_effects = 2131886580;
        public static final int batch_edit_file_already_added = 2131886581;
        public static final int batch_edit_file_delete = 2131886582;
        public static final int batch_edit_file_list = 2131886583;
        public static final int batch_edit_file_preview = 2131886584;
        public static final int batch_edit_file_replace = 2131886585;
        public static final int batch_edit_format = 2131886586;
        public static final int batch_edit_save_path = 2131886587;
        public static final int batch_edit_start_process = 2131886588;
        public static final int btn_fast_forward = 2131886592;
        public static final int btn_fine_tune_left = 2131886593;
        public static final int btn_fine_tune_right = 2131886594;
        public static final int btn_material_left = 2131886595;
        public static final int btn_material_right = 2131886596;
        public static final int btn_play = 2131886597;
        public static final int btn_rewind = 2131886598;
        public static final int btn_split = 2131886599;
        public static final int btn_to_end = 2131886600;
        public static final int btn_to_start = 2131886601;
        public static final int btn_trim_to_end = 2131886602;
        public static final int btn_trim_to_start = 2131886603;
        public static final int change_pitch = 2131886610;
        public static final int change_speed = 2131886611;
        public static final int check_update = 2131886615;
        public static final int clear = 2131886617;
        public static final int common_settings_close = 2131886641;
        public static final int common_settings_open = 2131886642;
        public static final int confirm = 2131886643;
        public static final int copy_audio_all = 2131886679;
        public static final int copy_audio_only = 2131886680;
        public static final int copy_filepath = 2131886681;
        public static final int description_empty = 2131886700;
        public static final int echo_effect_decays = 2131886713;
        public static final int echo_effect_delay_interval = 2131886714;
        public static final int echo_effect_input_gain = 2131886715;
        public static final int echo_effect_output_gain = 2131886716;
        public static final int echo_effect_po_bits = 2131886717;
        public static final int echo_effect_po_mix = 2131886718;
        public static final int echo_effect_po_rate = 2131886719;
        public static final int echo_effect_po_samples = 2131886720;
        public static final int editor_add_ai = 2131886731;
        public static final int editor_add_record = 2131886732;
        public static final int editor_add_silence = 2131886733;
        public static final int editor_add_voice = 2131886734;
        public static final int editor_add_voice_ai = 2131886735;
        public static final int editor_add_voice_clipboard = 2131886736;
        public static final int editor_add_voice_file = 2131886737;
        public static final int editor_add_voice_material = 2131886738;
        public static final int editor_add_voice_record = 2131886739;
        public static final int editor_add_voice_silent = 2131886740;
        public static final int editor_help = 2131886741;
        public static final int editor_paste = 2131886742;
        public static final int effect_type_et = 2131886743;
        public static final int effect_type_style = 2131886744;
        public static final int effect_type_surround = 2131886745;
        public static final int end_time = 2131886747;
        public static final int end_volume = 2131886748;
        public static final int equalizer_125 = 2131886756;
        public static final int equalizer_16k = 2131886757;
        public static final int equalizer_1k = 2131886758;
        public static final int equalizer_250 = 2131886759;
        public static final int equalizer_2k = 2131886760;
        public static final int equalizer_31 = 2131886761;
        public static final int equalizer_4k = 2131886762;
        public static final int equalizer_500 = 2131886763;
        public static final int equalizer_62 = 2131886764;
        public static final int equalizer_8k = 2131886765;
        public static final int export = 2131886776;
        public static final int export_artist = 2131886777;
        public static final int export_current_track = 2131886779;
        public static final int export_folder = 2131886780;
        public static final int export_format = 2131886781;
        public static final int export_name = 2131886782;
        public static final int export_play = 2131886785;
        public static final int export_rate = 2131886787;
        public static final int export_track_type = 2131886788;
        public static final int fade_in = 2131886819;
        public static final int fade_in_out_type = 2131886821;
        public static final int fade_out = 2131886823;
        public static final int fade_time = 2131886825;
        public static final int file_audio_pitch = 2131886829;
        public static final int file_audio_speed = 2131886830;
        public static final int file_change_voice_part = 2131886831;
        public static final int file_change_voice_sex = 2131886832;
        public static final int file_change_voice_type = 2131886833;
        public static final int file_dirs = 2131886834;
        public static final int file_environment = 2131886835;
        public static final int file_equalizer = 2131886836;
        public static final int file_generator = 2131886837;
        public static final int file_origin_path = 2131886839;
        public static final int file_output_dir = 2131886840;
        public static final int file_output_name = 2131886841;
        public static final int file_separation_type = 2131886842;
        public static final int file_sound_field = 2131886843;
        public static final int file_suffix = 2131886844;
        public static final int format_duration = 2131886849;
        public static final int help_beta_remake = 2131886860;
        public static final int help_doc = 2131886861;
        public static final int help_guide = 2131886862;
        public static final int help_qq = 2131886863;
        public static final int help_tips = 2131886864;
        public static final int home_ai_audio = 2131886868;
        public static final int home_ai_music = 2131886869;
        public static final int home_ai_source_separation = 2131886870;
        public static final int home_help = 2131886871;
        public static final int home_project_all = 2131886872;
        public static final int home_projects_manager = 2131886873;
        public static final int home_projects_new = 2131886874;
        public static final int home_settings = 2131886875;
        public static final int home_title = 2131886876;
        public static final int home_tools = 2131886877;
        public static final int insert_pos = 2131886885;
        public static final int insert_voice = 2131886886;
        public static final int join_model = 2131886896;
        public static final int lane_info = 2131886899;
        public static final int lane_name = 2131886900;
        public static final int lane_type = 2131886901;
        public static final int loading_text = 2131886921;
        public static final int local_music = 2131886922;
        public static final int local_music_auto_preview = 2131886923;
        public static final int local_video = 2131886924;
        public static final int mine_login = 2131886971;
        public static final int mine_loginname = 2131886972;
        public static final int mine_loginname_show = 2131886973;
        public static final int mine_logout_account = 2131886974;
        public static final int mine_money_coin = 2131886975;
        public static final int mine_nickname = 2131886976;
        public static final int mine_password = 2131886977;
        public static final int mine_person_center = 2131886978;
        public static final int mine_price_help = 2131886979;
        public static final int mine_recharge_money = 2131886980;
        public static final int mine_recognize_deduct_record = 2131886981;
        public static final int move_end_point_left = 2131886984;
        public static final int move_end_point_right = 2131886985;
        public static final int move_start_point_left = 2131886986;
        public static final int move_start_point_right = 2131886987;
        public static final int music_dirs_filter = 2131887023;
        public static final int music_silence_duration = 2131887024;
        public static final int music_size_filter = 2131887025;
        public static final int music_suffix_filter = 2131887026;
        public static final int nextpage = 2131887047;
        public static final int open_filepath = 2131887065;
        public static final int play = 2131887094;
        public static final int play_edit_model_change_speed = 2131887095;
        public static final int play_edit_model_change_speed_move = 2131887096;
        public static final int play_edit_model_change_speed_sm = 2131887097;
        public static final int play_from_start_point = 2131887098;
        public static final int play_help_str = 2131887099;
        public static final int play_help_str_lane_asset = 2131887100;
        public static final int play_help_str_lane_asset_edit = 2131887101;
        public static final int play_help_str_lane_asset_no_volume = 2131887102;
        public static final int play_start = 2131887103;
        public static final int play_ui_normal_adjust_time = 2131887104;
        public static final int play_ui_open_tag = 2131887105;
        public static final int play_ui_position_intent = 2131887106;
        public static final int play_ui_switch = 2131887107;
        public static final int play_ui_time_intent = 2131887108;
        public static final int play_ui_trim_adjust_time = 2131887109;
        public static final int play_with_other_lane = 2131887110;
        public static final int position_intent_interval = 2131887111;
        public static final int previouspage = 2131887115;
        public static final int project_audio_segment_dir = 2131887116;
        public static final int project_background_music = 2131887117;
        public static final int project_manager_my_create = 2131887118;
        public static final int project_manager_my_modify = 2131887119;
        public static final int project_manager_my_record = 2131887120;
        public static final int project_microphone_monitoring = 2131887121;
        public static final int project_operation = 2131887122;
        public static final int project_operation_pause = 2131887123;
        public static final int project_operation_play = 2131887124;
        public static final int project_record_files = 2131887125;
        public static final int project_recording_began = 2131887126;
        public static final int project_title = 2131887127;
        public static final int receiver_ear_change_phone_state = 2131887133;
        public static final int receiver_phone_state = 2131887134;
        public static final int record_activity = 2131887135;
        public static final int record_export = 2131887136;
        public static final int record_finish = 2131887137;
        public static final int record_help_str = 2131887138;
        public static final int record_name = 2131887139;
        public static final int record_play = 2131887140;
        public static final int record_re = 2131887141;
        public static final int record_save_suffix = 2131887142;
        public static final int record_setting_bg_music = 2131887143;
        public static final int record_setting_bg_with_line = 2131887144;
        public static final int record_setting_btl = 2131887145;
        public static final int record_setting_channel = 2131887146;
        public static final int record_setting_echo = 2131887147;
        public static final int record_setting_echo_cancel = 2131887148;
        public static final int record_setting_process = 2131887149;
        public static final int record_setting_rate = 2131887150;
        public static final int redo = 2131887161;
        public static final int refresh = 2131887180;
        public static final int remark = 2131887181;
        public static final int remark_append_envelop_effect = 2131887182;
        public static final int remark_append_environment = 2131887183;
        public static final int remark_append_equalizer = 2131887184;
        public static final int remark_append_sound_field = 2131887185;
        public static final int remark_change_channel_audio = 2131887186;
        public static final int remark_change_speed_pitch_audio = 2131887187;
        public static final int remark_change_voice_normal_audio = 2131887188;
        public static final int remark_change_voice_voice_audio = 2131887189;
        public static final int remark_extract_audio = 2131887190;
        public static final int remark_separation = 2131887191;
        public static final int remark_transform_audio = 2131887192;
        public static final int remove_from_clipboard = 2131887193;
        public static final int resubmit = 2131887199;
        public static final int save = 2131887213;
        public static final int save_and_add_to_current_lane = 2131887214;
        public static final int save_and_copy = 2131887215;
        public static final int search = 2131887225;
        public static final int select_file = 2131887233;
        public static final int set_end_point = 2131887253;
        public static final int set_start_point = 2131887257;
        public static final int settings_project_path = 2131887258;
        public static final int settings_project_record_ignore_decibel = 2131887259;
        public static final int share = 2131887262;
        public static final int source_copyboard = 2131887304;
        public static final int source_material = 2131887305;
        public static final int sox_effect_prepare = 2131887306;
        public static final int sox_effect_reverb_h = 2131887307;
        public static final int sox_effect_reverb_p = 2131887308;
        public static final int sox_effect_reverb_r = 2131887309;
        public static final int sox_effect_reverb_s = 2131887310;
        public static final int sox_effect_reverb_w = 2131887311;
        public static final int sox_effect_reverb_x = 2131887312;
        public static final int split = 2131887323;
        public static final int split_to_end = 2131887330;
        public static final int start_time = 2131887382;
        public static final int start_volume = 2131887383;
        public static final int subtitle = 2131887387;
        public static final int target_time = 2131887392;
        public static final int task_id = 2131887393;
        public static final int test_play_origin = 2131887397;
        public static final int time_line = 2131887434;
        public static final int to_editor = 2131887439;
        public static final int tool_append_environment = 2131887444;
        public static final int tool_append_equalizer = 2131887445;
        public static final int tool_append_sound_field = 2131887446;
        public static final int tool_batch_edit = 2131887447;
        public static final int tool_change_channel = 2131887448;
        public static final int tool_change_speed_pitch = 2131887449;
        public static final int tool_change_voice_normal = 2131887450;
        public static final int tool_change_voice_single = 2131887451;
        public static final int tool_echo_effect = 2131887452;
        public static final int tool_envelope_effect = 2131887453;
        public static final int tool_extract = 2131887454;
        public static final int tool_fade_in_out = 2131887455;
        public static final int tool_make_silent = 2131887456;
        public static final int tool_record = 2131887457;
        public static final int tool_reduce_noise = 2131887458;
        public static final int tool_separation = 2131887459;
        public static final int tool_sox_effect = 2131887460;
        public static final int tool_transform = 2131887461;
        public static final int trim_to_end = 2131887464;
        public static final int trim_to_start = 2131887465;
        public static final int undo = 2131887468;
        public static final int unknowsong = 2131887486;
        public static final int update = 2131887488;
        public static final int update_lane_name = 2131887491;
        public static final int video_dirs_filter = 2131887499;
        public static final int voice_source = 2131887505;
        public static final int volume = 2131887508;
        public static final int volume_fade = 2131887509;

        private string() {
        }
    }

    public static final class style {
        public static final int LoadingDialog = 2131951856;
        public static final int Theme_DMAudioEditor = 2131952050;

        private style() {
        }
    }

    public static final class styleable {
        public static final int BesselLoading_circlecolor = 0;
        public static final int BesselLoading_duration = 1;
        public static final int BesselLoading_radius = 2;
        public static final int[] BesselLoading = {R.attr.circlecolor, R.attr.duration, R.attr.radius};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132082688;
        public static final int data_extraction_rules = 2132082689;
        public static final int file_paths = 2132082690;
        public static final int network_security_config = 2132082691;

        private xml() {
        }
    }

    private R() {
    }
}
