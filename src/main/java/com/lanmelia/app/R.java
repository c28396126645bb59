package com.lanmelia.app;

public final class R {
    private R() {}

    public static final class attr {
        public static int qrAccent      = 2130903944;
        public static int qrAccent2     = 2130903945;
        public static int qrAccentSoft  = 2130903946;
        public static int qrBg          = 2130903947;
        public static int qrBg2         = 2130903948;
        public static int qrCard        = 2130903949;
        public static int qrCard2       = 2130903950;
        public static int qrFaint       = 2130903951;
        public static int qrLine        = 2130903952;
        public static int qrMuted       = 2130903953;
        public static int qrText        = 2130903954;
        public static int qrTextSub     = 2130903955;

        private attr() {}
    }

    public static final class color {
        public static int bg      = 2131034147;
        public static int card    = 2131034158;
        public static int card2   = 2131034159;
        public static int line    = 2131034216;
        public static int accent  = 2131034137;
        public static int accent2 = 2131034138;
        public static int text    = 2131035055;
        public static int muted   = 2131034871;
        public static int ok      = 2131034874;
        public static int warn    = 2131035063;
        public static int danger  = 2131034164;

        public static int grid_line       = 2131034212;
        public static int grid_line_soft  = 2131034213;
        public static int today_tint      = 2131035059;
        public static int today_face      = 2131035058;
        public static int day_number      = 2131034165;
        public static int time_muted      = 2131035056;
        public static int time_number     = 2131035057;

        public static int transparent = 2131035062;
        public static int white       = 2131035064;

        public static int t_light_bg = 2131034962;
        public static int t_light_bg2 = 2131034963;
        public static int t_light_card = 2131034964;
        public static int t_light_card2 = 2131034965;
        public static int t_light_line = 2131034969;
        public static int t_light_accent = 2131034959;
        public static int t_light_accent2 = 2131034960;
        public static int t_light_accentsoft = 2131034961;
        public static int t_light_text = 2131034973;
        public static int t_light_muted = 2131034970;
        public static int t_light_faint = 2131034966;
        public static int t_light_halo = 2131034967;
        public static int t_light_halo2 = 2131034968;
        public static int t_light_onaccent = 2131034971;
        public static int t_light_onswatch = 2131034972;
        public static int t_light_textsub = 2131034974;

        public static int t_forest_bg = 2131034930;
        public static int t_forest_bg2 = 2131034931;
        public static int t_forest_card = 2131034932;
        public static int t_forest_card2 = 2131034933;
        public static int t_forest_line = 2131034937;
        public static int t_forest_accent = 2131034927;
        public static int t_forest_accent2 = 2131034928;
        public static int t_forest_accentsoft = 2131034929;
        public static int t_forest_text = 2131034941;
        public static int t_forest_muted = 2131034938;
        public static int t_forest_faint = 2131034934;
        public static int t_forest_halo = 2131034935;
        public static int t_forest_halo2 = 2131034936;
        public static int t_forest_onaccent = 2131034939;
        public static int t_forest_onswatch = 2131034940;
        public static int t_forest_textsub = 2131034942;

        public static int t_sunset_bg = 2131035042;
        public static int t_sunset_bg2 = 2131035043;
        public static int t_sunset_card = 2131035044;
        public static int t_sunset_card2 = 2131035045;
        public static int t_sunset_line = 2131035049;
        public static int t_sunset_accent = 2131035039;
        public static int t_sunset_accent2 = 2131035040;
        public static int t_sunset_accentsoft = 2131035041;
        public static int t_sunset_text = 2131035053;
        public static int t_sunset_muted = 2131035050;
        public static int t_sunset_faint = 2131035046;
        public static int t_sunset_halo = 2131035047;
        public static int t_sunset_halo2 = 2131035048;
        public static int t_sunset_onaccent = 2131035051;
        public static int t_sunset_onswatch = 2131035052;
        public static int t_sunset_textsub = 2131035054;

        public static int t_purple_bg = 2131035010;
        public static int t_purple_bg2 = 2131035011;
        public static int t_purple_card = 2131035012;
        public static int t_purple_card2 = 2131035013;
        public static int t_purple_line = 2131035017;
        public static int t_purple_accent = 2131035007;
        public static int t_purple_accent2 = 2131035008;
        public static int t_purple_accentsoft = 2131035009;
        public static int t_purple_text = 2131035021;
        public static int t_purple_muted = 2131035018;
        public static int t_purple_faint = 2131035014;
        public static int t_purple_halo = 2131035015;
        public static int t_purple_halo2 = 2131035016;
        public static int t_purple_onaccent = 2131035019;
        public static int t_purple_onswatch = 2131035020;
        public static int t_purple_textsub = 2131035022;

        public static int t_sky_bg = 2131035026;
        public static int t_sky_bg2 = 2131035027;
        public static int t_sky_card = 2131035028;
        public static int t_sky_card2 = 2131035029;
        public static int t_sky_line = 2131035033;
        public static int t_sky_accent = 2131035023;
        public static int t_sky_accent2 = 2131035024;
        public static int t_sky_accentsoft = 2131035025;
        public static int t_sky_text = 2131035037;
        public static int t_sky_muted = 2131035034;
        public static int t_sky_faint = 2131035030;
        public static int t_sky_halo = 2131035031;
        public static int t_sky_halo2 = 2131035032;
        public static int t_sky_onaccent = 2131035035;
        public static int t_sky_onswatch = 2131035036;
        public static int t_sky_textsub = 2131035038;

        public static int t_dark_bg = 2131034914;
        public static int t_dark_bg2 = 2131034915;
        public static int t_dark_card = 2131034916;
        public static int t_dark_card2 = 2131034917;
        public static int t_dark_line = 2131034921;
        public static int t_dark_accent = 2131034911;
        public static int t_dark_accent2 = 2131034912;
        public static int t_dark_accentsoft = 2131034913;
        public static int t_dark_text = 2131034925;
        public static int t_dark_muted = 2131034922;
        public static int t_dark_faint = 2131034918;
        public static int t_dark_halo = 2131034919;
        public static int t_dark_halo2 = 2131034920;
        public static int t_dark_onaccent = 2131034923;
        public static int t_dark_onswatch = 2131034924;
        public static int t_dark_textsub = 2131034926;

        public static int t_ocean_bg = 2131034994;
        public static int t_ocean_bg2 = 2131034995;
        public static int t_ocean_card = 2131034996;
        public static int t_ocean_card2 = 2131034997;
        public static int t_ocean_line = 2131035001;
        public static int t_ocean_accent = 2131034991;
        public static int t_ocean_accent2 = 2131034992;
        public static int t_ocean_accentsoft = 2131034993;
        public static int t_ocean_text = 2131035005;
        public static int t_ocean_muted = 2131035002;
        public static int t_ocean_faint = 2131034998;
        public static int t_ocean_halo = 2131034999;
        public static int t_ocean_halo2 = 2131035000;
        public static int t_ocean_onaccent = 2131035003;
        public static int t_ocean_onswatch = 2131035004;
        public static int t_ocean_textsub = 2131035006;

        public static int t_cyber_bg = 2131034898;
        public static int t_cyber_bg2 = 2131034899;
        public static int t_cyber_card = 2131034900;
        public static int t_cyber_card2 = 2131034901;
        public static int t_cyber_line = 2131034905;
        public static int t_cyber_accent = 2131034895;
        public static int t_cyber_accent2 = 2131034896;
        public static int t_cyber_accentsoft = 2131034897;
        public static int t_cyber_text = 2131034909;
        public static int t_cyber_muted = 2131034906;
        public static int t_cyber_faint = 2131034902;
        public static int t_cyber_halo = 2131034903;
        public static int t_cyber_halo2 = 2131034904;
        public static int t_cyber_onaccent = 2131034907;
        public static int t_cyber_onswatch = 2131034908;
        public static int t_cyber_textsub = 2131034910;

        public static int t_neon_bg = 2131034978;
        public static int t_neon_bg2 = 2131034979;
        public static int t_neon_card = 2131034980;
        public static int t_neon_card2 = 2131034981;
        public static int t_neon_line = 2131034985;
        public static int t_neon_accent = 2131034975;
        public static int t_neon_accent2 = 2131034976;
        public static int t_neon_accentsoft = 2131034977;
        public static int t_neon_text = 2131034989;
        public static int t_neon_muted = 2131034986;
        public static int t_neon_faint = 2131034982;
        public static int t_neon_halo = 2131034983;
        public static int t_neon_halo2 = 2131034984;
        public static int t_neon_onaccent = 2131034987;
        public static int t_neon_onswatch = 2131034988;
        public static int t_neon_textsub = 2131034990;

        public static int t_glass_bg = 2131034946;
        public static int t_glass_bg2 = 2131034947;
        public static int t_glass_card = 2131034948;
        public static int t_glass_card2 = 2131034949;
        public static int t_glass_line = 2131034953;
        public static int t_glass_accent = 2131034943;
        public static int t_glass_accent2 = 2131034944;
        public static int t_glass_accentsoft = 2131034945;
        public static int t_glass_text = 2131034957;
        public static int t_glass_muted = 2131034954;
        public static int t_glass_faint = 2131034950;
        public static int t_glass_halo = 2131034951;
        public static int t_glass_halo2 = 2131034952;
        public static int t_glass_onaccent = 2131034955;
        public static int t_glass_onswatch = 2131034956;
        public static int t_glass_textsub = 2131034958;

        private color() {}
    }

    public static final class drawable {
        public static int bg_btn_ghost     = 2131165305;
        public static int bg_btn_primary   = 2131165306;
        public static int bg_bubble_me     = 2131165307;
        public static int bg_bubble_other  = 2131165308;
        public static int bg_card          = 2131165309;
        public static int bg_card2         = 2131165310;
        public static int bg_chip          = 2131165311;
        public static int bg_icon_btn      = 2131165312;
        public static int bg_input         = 2131165313;
        public static int bg_sheet         = 2131165314;
        public static int dot              = 2131165328;
        public static int ic_check         = 2131165336;
        public static int ic_chevron_left  = 2131165337;
        public static int ic_chevron_right = 2131165338;
        public static int ic_clock         = 2131165340;
        public static int ic_cloud_off     = 2131165342;
        public static int ic_empty_box     = 2131165343;
        public static int ic_file_send     = 2131165344;
        public static int ic_folder        = 2131165345;
        public static int ic_globe         = 2131165346;
        public static int ic_info          = 2131165347;
        public static int ic_link          = 2131165349;
        public static int ic_location      = 2131165350;
        public static int ic_lock          = 2131165351;
        public static int ic_logout        = 2131165352;
        public static int ic_message       = 2131165356;
        public static int ic_nav_agenda    = 2131165361;
        public static int ic_nav_mine      = 2131165362;
        public static int ic_nav_schedule  = 2131165363;
        public static int ic_nav_study     = 2131165364;
        public static int ic_refresh       = 2131165365;
        public static int ic_swap_class    = 2131165367;
        public static int ic_tools         = 2131165368;
        public static int ic_update        = 2131165369;
        public static int ic_vault         = 2131165370;

        private drawable() {}
    }

    public static final class id {
        public static int adminContent       = 2131230791;
        public static int adminScroll        = 2131230792;
        public static int agendaList         = 2131230793;
        public static int boardContent       = 2131230816;
        public static int boardEmpty         = 2131230817;
        public static int boardError         = 2131230818;
        public static int boardFab           = 2131230819;
        public static int boardLoading       = 2131230820;
        public static int boardScroll        = 2131230821;
        public static int bottomNav          = 2131230823;
        public static int btnBack            = 2131230828;
        public static int btnBoardRefresh    = 2131230829;
        public static int btnBoardRetry      = 2131230830;
        public static int btnBrowser         = 2131230831;
        public static int btnChatRefresh     = 2131230832;
        public static int btnEditProfile     = 2131230833;
        public static int btnErrorBrowser    = 2131230834;
        public static int btnErrorRetry      = 2131230835;
        public static int btnGoLogin         = 2131230836;
        public static int btnGoRegister      = 2131230837;
        public static int btnHexApply        = 2131230838;
        public static int btnLogin           = 2131230839;
        public static int btnLogout          = 2131230840;
        public static int btnNextWeek        = 2131230841;
        public static int btnPickClass       = 2131230842;
        public static int btnPickerBack      = 2131230843;
        public static int btnPickerRefresh   = 2131230844;
        public static int btnPrevWeek        = 2131230845;
        public static int btnRefresh         = 2131230846;
        public static int btnRegister        = 2131230847;
        public static int btnReset           = 2131230848;
        public static int btnRetry           = 2131230849;
        public static int btnSendCode        = 2131230850;
        public static int btnStudyRefresh    = 2131230851;
        public static int btnStudyRetry      = 2131230852;
        public static int btnVaultOpen       = 2131230853;
        public static int cardContainer      = 2131230858;
        public static int cardVault          = 2131230859;
        public static int changelogScroll    = 2131230869;
        public static int chatContent        = 2131230870;
        public static int chatFooter         = 2131230871;
        public static int chatScroll         = 2131230872;
        public static int chipClass          = 2131230875;
        public static int chipCollege        = 2131230876;
        public static int chipGrade          = 2131230877;
        public static int content            = 2131230890;
        public static int customBox          = 2131230900;
        public static int divAdmin           = 2131230923;
        public static int dot                = 2131230924;
        public static int emptyView          = 2131230943;
        public static int errorView          = 2131230948;
        public static int etAccount          = 2131230950;
        public static int etHex              = 2131230951;
        public static int etPassword         = 2131230952;
        public static int etRegCode          = 2131230953;
        public static int etRegEmail         = 2131230954;
        public static int etRegPassword      = 2131230955;
        public static int etRegUsername      = 2131230956;
        public static int etSearch           = 2131230957;
        public static int filterBox          = 2131230966;
        public static int footerHost         = 2131230975;
        public static int fragmentContainer  = 2131230977;
        public static int gridArea           = 2131230986;
        public static int gridScroll         = 2131230987;
        public static int ivAvatar           = 2131231013;
        public static int ivBoardEmptyIcon   = 2131231014;
        public static int ivEmptyIcon        = 2131231015;
        public static int listHost           = 2131231026;
        public static int loadingView        = 2131231029;
        public static int loginCard          = 2131231030;
        public static int mineScroll         = 2131231059;
        public static int nav_agenda         = 2131231092;
        public static int nav_chat           = 2131231093;
        public static int nav_mine           = 2131231094;
        public static int nav_schedule       = 2131231095;
        public static int nav_study          = 2131231096;
        public static int noClassView        = 2131231107;
        public static int picker             = 2131231147;
        public static int pickerEmpty        = 2131231148;
        public static int pickerProgress     = 2131231149;
        public static int pickerScroll       = 2131231150;
        public static int presetRow          = 2131231155;
        public static int previewCard        = 2131231157;
        public static int progress           = 2131231158;
        public static int quickComment       = 2131231161;
        public static int quickFiles         = 2131231162;
        public static int quickTools         = 2131231163;
        public static int quickVault         = 2131231164;
        public static int readerContent      = 2131231167;
        public static int readerScroll       = 2131231168;
        public static int registerCard       = 2131231170;
        public static int rootLayout         = 2131231177;
        public static int rowAbout           = 2131231179;
        public static int rowAdmin           = 2131231180;
        public static int rowChangelog       = 2131231181;
        public static int rowClass           = 2131231182;
        public static int rowCollege         = 2131231183;
        public static int rowGrade           = 2131231184;
        public static int rowTheme           = 2131231185;
        public static int rowUpdate          = 2131231186;
        public static int rowVault           = 2131231187;
        public static int scroll             = 2131231194;
        public static int statusBar          = 2131231245;
        public static int studyError         = 2131231248;
        public static int studyScroll        = 2131231249;
        public static int swCustom           = 2131231253;
        public static int tabAll             = 2131231254;
        public static int tabPreset          = 2131231256;
        public static int tag_avatar_url     = 2131231261;
        public static int themeGrid          = 2131231287;
        public static int timelineList       = 2131231289;
        public static int timetable          = 2131231290;
        public static int tvAboutValue       = 2131231309;
        public static int tvAdminTitle       = 2131231310;
        public static int tvAvatarHint       = 2131231311;
        public static int tvBoardEmpty       = 2131231312;
        public static int tvBoardError       = 2131231313;
        public static int tvBoardLoading     = 2131231314;
        public static int tvBoardSubtitle    = 2131231315;
        public static int tvBoardTitle       = 2131231316;
        public static int tvCacheHint        = 2131231317;
        public static int tvChangelogTitle   = 2131231318;
        public static int tvChatCount        = 2131231319;
        public static int tvClassHint        = 2131231320;
        public static int tvClassValue       = 2131231321;
        public static int tvCurrent          = 2131231322;
        public static int tvDesc             = 2131231323;
        public static int tvEmail            = 2131231324;
        public static int tvEmpty            = 2131231325;
        public static int tvError            = 2131231326;
        public static int tvFooter           = 2131231327;
        public static int tvGreeting         = 2131231328;
        public static int tvJoined           = 2131231329;
        public static int tvLoading          = 2131231330;
        public static int tvLocation         = 2131231331;
        public static int tvLoginMsg         = 2131231332;
        public static int tvMeta             = 2131231333;
        public static int tvName             = 2131231334;
        public static int tvNickname         = 2131231335;
        public static int tvNoClassHint      = 2131231336;
        public static int tvOnline           = 2131231337;
        public static int tvPickerCurrent    = 2131231338;
        public static int tvPickerEmpty      = 2131231339;
        public static int tvReaderTitle      = 2131231340;
        public static int tvRegisterMsg      = 2131231341;
        public static int tvScope            = 2131231342;
        public static int tvStatus           = 2131231343;
        public static int tvStudyError       = 2131231344;
        public static int tvStudySub         = 2131231345;
        public static int tvSubtitle         = 2131231346;
        public static int tvSyncNote         = 2131231347;
        public static int tvTag              = 2131231348;
        public static int tvTeacher          = 2131231349;
        public static int tvThemeValue       = 2131231350;
        public static int tvTime             = 2131231351;
        public static int tvTodayLine        = 2131231352;
        public static int tvUpdateValue      = 2131231353;
        public static int tvVaultHint        = 2131231354;
        public static int tvWeek             = 2131231355;
        public static int tvWeekDate         = 2131231356;
        public static int tvWeeks            = 2131231357;
        public static int tvWhen             = 2131231358;
        public static int userCard           = 2131231364;

        private id() {}
    }

    public static final class layout {
        public static int activity_admin         = 2131427356;
        public static int activity_board         = 2131427357;
        public static int activity_changelog     = 2131427358;
        public static int activity_class_picker  = 2131427359;
        public static int activity_main          = 2131427360;
        public static int activity_reader        = 2131427361;
        public static int activity_theme         = 2131427362;
        public static int fragment_agenda        = 2131427379;
        public static int fragment_chat          = 2131427380;
        public static int fragment_mine          = 2131427381;
        public static int fragment_schedule      = 2131427382;
        public static int fragment_study         = 2131427383;
        public static int item_agenda_course     = 2131427386;
        public static int item_link              = 2131427387;
        public static int sheet_course_detail    = 2131427448;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu     = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name    = 2131755036;
        public static int login       = 2131755063;
        public static int logout      = 2131755064;
        public static int register    = 2131755170;
        public static int tab_agenda  = 2131755178;
        public static int tab_chat    = 2131755179;
        public static int tab_mine    = 2131755180;
        public static int tab_schedule= 2131755181;
        public static int tab_study   = 2131755182;

        private string() {}
    }

    public static final class style {
        public static int Theme_LanmeLiaApp       = 2131821181;

        public static int QuickLink              = 2131820868;
        public static int QuickLink_Label        = 2131820869;

        public static int Text_Title             = 2131820955;
        public static int Text_Body              = 2131820953;
        public static int Text_Muted             = 2131820954;

        public static int SectionTitle           = 2131820887;
        public static int SettingRow             = 2131820888;
        public static int SettingRow_Title       = 2131820889;
        public static int SettingRow_Value       = 2131820890;

        public static int ThemeOverlay_LanmeLia_light = 2131821310;
        public static int ThemeOverlay_LanmeLia_dark = 2131821307;
        public static int ThemeOverlay_LanmeLia_forest = 2131821308;
        public static int ThemeOverlay_LanmeLia_sunset = 2131821315;
        public static int ThemeOverlay_LanmeLia_purple = 2131821313;
        public static int ThemeOverlay_LanmeLia_sky = 2131821314;
        public static int ThemeOverlay_LanmeLia_ocean = 2131821312;
        public static int ThemeOverlay_LanmeLia_cyber = 2131821306;
        public static int ThemeOverlay_LanmeLia_neon = 2131821311;
        public static int ThemeOverlay_LanmeLia_glass = 2131821309;

        public static int ThemeOverlay_LanmeLia_Dialog_light = 2131821300;
        public static int ThemeOverlay_LanmeLia_Dialog_dark = 2131821297;
        public static int ThemeOverlay_LanmeLia_Dialog_forest = 2131821298;
        public static int ThemeOverlay_LanmeLia_Dialog_sunset = 2131821305;
        public static int ThemeOverlay_LanmeLia_Dialog_purple = 2131821303;
        public static int ThemeOverlay_LanmeLia_Dialog_sky = 2131821304;
        public static int ThemeOverlay_LanmeLia_Dialog_ocean = 2131821302;
        public static int ThemeOverlay_LanmeLia_Dialog_cyber = 2131821296;
        public static int ThemeOverlay_LanmeLia_Dialog_neon = 2131821301;
        public static int ThemeOverlay_LanmeLia_Dialog_glass = 2131821299;

        public static int Widget_LanmeLia_BottomNav = 2131821699;
        public static int Widget_LanmeLia_BottomNav_Indicator = 2131821700;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }
}
