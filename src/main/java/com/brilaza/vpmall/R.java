package com.brilaza.vpmall;

public final class R
{
	private R() {}

	public static final class anim {
		public static final int dcloud_unimp_host_close_exit = 2130772008;
		public static final int dcloud_unimp_host_open_enter = 2130772009;
		public static final int fade_in = 2130772015;
		public static final int fade_out = 2130772016;

		private anim() {}
	}
	public static final class color {
        public static final int black = 2131099697;
        public static final int privay_click_span = 2131100283;
        public static final int purple_200 = 2131100284;
        public static final int purple_500 = 2131100285;
        public static final int purple_700 = 2131100286;
        public static final int teal_200 = 2131100299;
        public static final int teal_700 = 2131100300;
        public static final int white = 2131100316;

        private color() {}
    }
    public static final class dimen {
		public static final int com_native_ad_height = 2131165290;
		public static final int com_title_height = 2131165291;
		public static final int common_14sp = 2131165292;
		public static final int common_15dp = 2131165293;
		public static final int common_1dp = 2131165294;
		public static final int common_50dp = 2131165295;
		public static final int common_5dp = 2131165296;
		public static final int dp1 = 2131165358;
		public static final int dp10 = 2131165359;
		public static final int dp12 = 2131165360;
		public static final int dp14 = 2131165361;
		public static final int dp15 = 2131165362;
		public static final int dp18 = 2131165363;
		public static final int dp2 = 2131165364;
		public static final int dp20 = 2131165365;
		public static final int dp24 = 2131165366;
		public static final int dp3 = 2131165367;
		public static final int dp30 = 2131165368;
		public static final int dp32 = 2131165369;
		public static final int dp4 = 2131165370;
		public static final int dp40 = 2131165371;
		public static final int dp5 = 2131165372;
		public static final int dp50 = 2131165373;
		public static final int dp52 = 2131165374;
		public static final int dp6 = 2131165375;
		public static final int dp7 = 2131165376;
		public static final int dphalf = 2131165379;
		public static final int flipper_item_height = 2131165385;
		public static final int launch_icon_bottom = 2131165399;
		public static final int main_banner_height = 2131165607;

		private dimen() {}
    }
    public static final class drawable {
		public static final int btn_permission_no_agree_selecter = 2131230864;
		public static final int btn_permission_selecter = 2131230865;
		public static final int com_dialog_bg_3 = 2131230870;
		public static final int day_icon_back_click_status = 2131230871;
		public static final int dialog_permission_icon = 2131230944;

		private drawable() {}
    }
    public static final class id {
        public static final int button = 2131296380;
		public static final int iv_back = 2131296676;
		public static final int ll_permission_tip = 2131296792;
		public static final int tool_bar = 2131297094;
		public static final int tv_close = 2131297136;
		public static final int tv_dialog_tip = 2131297138;
		public static final int tv_permission_icon = 2131297164;
		public static final int tv_permission_tip_first = 2131297165;
		public static final int tv_permission_title = 2131297166;
		public static final int tv_title = 2131297173;
		public static final int webView = 2131297208;

		private id() {}
    }
    public static final class layout {
		public static final int activity_main = 2131492899;
		public static final int activity_privacy_policy = 2131492900;
		public static final int common_title_bar = 2131492919;
		public static final int dialog_permission_tips = 2131492974;
		public static final int dialog_privacy_tips = 2131492975;

		private layout() {}
    }
    public static final class mipmap {
		public static final int app_icon = 2131689472;
		public static final int app_icon_mifeng = 2131689473;
		public static final int app_icon_normal = 2131689474;
		public static final int app_icon_yunjixia = 2131689475;
		public static final int guide_1 = 2131689487;
		public static final int ic_left_black = 2131689505;
		public static final int icon_permission_phone = 2131689516;
		public static final int icon_permission_store = 2131689517;

		private mipmap() {}
    }
    public static final class string {
		public static final int app_name = 2131886134;
		public static final int app_name_mifeng = 2131886135;
		public static final int app_name_normal = 2131886136;
		public static final int app_name_yunjixia = 2131886137;
		public static final int cancel = 2131886145;
		public static final int message_permission_rationale = 2131886495;
		public static final int permission_background = 2131886559;
		public static final int permission_privace_line1 = 2131886560;
		public static final int permission_privace_line2 = 2131886561;
		public static final int permission_privace_text_0 = 2131886562;
		public static final int permission_privace_text_1 = 2131886563;
		public static final int permission_privace_text_2 = 2131886564;
		public static final int permission_privace_text_3 = 2131886565;
		public static final int permission_privace_text_4 = 2131886566;
		public static final int permission_privace_tips_1 = 2131886567;
		public static final int permission_privace_tips_2 = 2131886568;
		public static final int privacy_policy = 2131886569;
		public static final int resume = 2131886570;
		public static final int title_dialog = 2131886574;
		public static final int user_agreement = 2131886646;
		public static final int welcome_permission_denied = 2131886647;
		public static final int welcome_permission_desc_1 = 2131886648;
		public static final int welcome_permission_desc_2 = 2131886649;
		public static final int welcome_permission_desc_3 = 2131886650;
		public static final int welcome_permission_privacy_title = 2131886651;
		public static final int welcome_permission_start = 2131886652;
		public static final int welcome_permission_tip = 2131886653;
		public static final int welcome_permission_title = 2131886654;
		public static final int welcome_permission_title_1 = 2131886655;
		public static final int welcome_permission_title_2 = 2131886656;
		public static final int welcome_permission_title_3 = 2131886657;

		private string() {}
	}
	public static final class style {
		public static final int DCloudActivityTheme = 2131951927;
		public static final int MaterialAlertDialog_App = 2131951940;
		public static final int ShapeAppearance_App_MediumComponent = 2131951999;
		public static final int Theme_MD_Dialog_Shape = 2131952196;
		public static final int Theme_VPMallProduct = 2131952268;
		public static final int Theme_VPMallProduct_AppBarOverlay = 2131952269;
		public static final int Theme_VPMallProduct_NoActionBar = 2131952270;
		public static final int Theme_VPMallProduct_PopupOverlay = 2131952271;
		public static final int VPMallProductMain = 2131952383;

		private style() {}
    }

	public static final class xml {
		public static final int backup_rules = 2132082689;
		public static final int data_extraction_rules = 2132082690;
		public static final int net_config = 2132082693;

		private xml() {}
    }
}
