package com.example.helloworldapp;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_HelloWorldApp = 2131821095;
        public static int Theme_HelloWorldApp_UpdatePrompt = 2131821096;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int back = 2131755038;
        public static int device_settings = 2131755056;
        public static int general_settings = 2131755062;
        public static int hello_world = 2131755063;
        public static int language = 2131755067;
        public static int logout = 2131755068;
        public static int new_order = 2131755169;
        public static int notification_sounds = 2131755170;
        public static int past_orders = 2131755172;
        public static int receipt_settings = 2131755177;
        public static int sales_report = 2131755178;
        public static int save = 2131755179;
        public static int settings = 2131755184;
        public static int update_app = 2131755188;
        public static int website_settings = 2131755189;

        private string() {
        }
    }

    public static final class raw {
        public static int sound1 = 2131689472;
        public static int sound2 = 2131689473;
        public static int sound3 = 2131689474;
        public static int sound4 = 2131689475;
        public static int sound5 = 2131689476;

        private raw() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_app_update_prompt = 2131427356;
        public static int activity_device_settings = 2131427357;
        public static int activity_general_settings = 2131427358;
        public static int activity_invoice_detail = 2131427359;
        public static int activity_language = 2131427360;
        public static int activity_login = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_order_detail = 2131427363;
        public static int activity_past_orders = 2131427364;
        public static int activity_receipt_settings = 2131427365;
        public static int activity_sales_report = 2131427366;
        public static int activity_sales_report_view = 2131427367;
        public static int activity_settings = 2131427368;
        public static int activity_settings_detail = 2131427369;
        public static int activity_table_booking_detail = 2131427370;
        public static int activity_temp_debug = 2131427371;
        public static int activity_update_app = 2131427372;
        public static int activity_website_settings = 2131427373;
        public static int dialog_time_selection = 2131427390;
        public static int item_order = 2131427393;
        public static int item_past_order = 2131427394;
        public static int loading_overlay = 2131427395;
        public static int spinner_dropdown_item_light = 2131427456;
        public static int spinner_item_light = 2131427457;

        private layout() {
        }
    }

    public static final class id {
        public static int btn20Mins = 2131230818;
        public static int btn30Mins = 2131230819;
        public static int btn45Mins = 2131230820;
        public static int btn60Mins = 2131230821;
        public static int btnAccept = 2131230822;
        public static int btnBack = 2131230823;
        public static int btnBookings = 2131230824;
        public static int btnCancel = 2131230825;
        public static int btnCancelDialog = 2131230826;
        public static int btnClearDate = 2131230827;
        public static int btnClose = 2131230828;
        public static int btnConfirm = 2131230829;
        public static int btnConfirmUpdate = 2131230830;
        public static int btnCustom = 2131230831;
        public static int btnDeviceSettings = 2131230832;
        public static int btnDone = 2131230833;
        public static int btnDownload = 2131230834;
        public static int btnEndDateSelect = 2131230835;
        public static int btnGeneralSettings = 2131230836;
        public static int btnGenerateReport = 2131230837;
        public static int btnHeaderBack = 2131230838;
        public static int btnHelpSupport = 2131230839;
        public static int btnIgnoreUpdate = 2131230840;
        public static int btnLogin = 2131230841;
        public static int btnLogout = 2131230842;
        public static int btnMenu = 2131230843;
        public static int btnNewOrder = 2131230844;
        public static int btnOrders = 2131230845;
        public static int btnPastOrders = 2131230846;
        public static int btnPlaySound = 2131230847;
        public static int btnPrint = 2131230848;
        public static int btnPrintPastBooking = 2131230849;
        public static int btnPrintPastOrder = 2131230850;
        public static int btnReceiptSettings = 2131231371;
        public static int btnSalesReport = 2131230851;
        public static int btnSave = 2131230852;
        public static int btnSaveAutoSound = 2131230853;
        public static int btnSaveDeliveryTime = 2131230854;
        public static int btnSaveLineHeight = 2131230855;
        public static int btnSaveNotificationSound = 2131230856;
        public static int btnSavePrinter = 2131230857;
        public static int btnSaveRestaurantIds = 2131230858;
        public static int btnSaveRestaurantPassword = 2131230859;
        public static int btnSaveTakeawayTime = 2131230860;
        public static int btnSelectDate = 2131230861;
        public static int btnSelectSound = 2131230862;
        public static int btnStartDateSelect = 2131230863;
        public static int btnTestPrint = 2131230864;
        public static int btnUpdateApp = 2131230865;
        public static int btnViewAll = 2131230866;
        public static int btnWebsiteSettings = 2131230867;
        public static int buttonsLayout = 2131230869;
        public static int cardReport = 2131230873;
        public static int cbPasswordView = 2131230875;
        public static int contentContainer = 2131230899;
        public static int contentLayout = 2131230900;
        public static int customInputLayout = 2131230910;
        public static int customerDetailsLayout = 2131230912;
        public static int dateSelectionLayout = 2131230914;
        public static int etCustomMinutes = 2131230957;
        public static int etDeliveryTime = 2131230958;
        public static int etDeviceCode = 2131230959;
        public static int etPrinterId1 = 2131230960;
        public static int etPrinterId2 = 2131230961;
        public static int etPrinterId3 = 2131230962;
        public static int etRestaurantPassword = 2131230963;
        public static int etTakeawayTime = 2131230964;
        public static int footerBarrier = 2131230981;
        public static int footerLayout = 2131230982;
        public static int footerLayoutNewBooking = 2131230983;
        public static int footerLayoutNewOrder = 2131230984;
        public static int footerLayoutPastBooking = 2131230985;
        public static int footerLayoutPastOrder = 2131230986;
        public static int headerLayout = 2131230999;
        public static int invoiceCard = 2131231018;
        public static int invoiceDetailsLayout = 2131231019;
        public static int ivInvoiceLogo = 2131231024;
        public static int ivOrderLogo = 2131231025;
        public static int ivWarningSign = 2131231026;
        public static int layoutNewVersion = 2131231031;
        public static int loadingOverlay = 2131231040;
        public static int logoImage = 2131231041;
        public static int orderCard = 2131231137;
        public static int orderDetailsLayout = 2131231138;
        public static int progressBar = 2131231158;
        public static int radioEnglish = 2131231162;
        public static int radioFontSizeLarge = 2131231163;
        public static int radioFontSizeMedium = 2131231164;
        public static int radioFontSizeSmall = 2131231165;
        public static int radioGerman = 2131231166;
        public static int radioGroupFontSize = 2131231167;
        public static int radioGroupLanguage = 2131231168;
        public static int radioGroupNumberOfPrints = 2131231169;
        public static int radioGroupOrderAcceptMode = 2131231170;
        public static int radioGroupPaperSize = 2131231171;
        public static int radioGroupSelectPrinter = 2131231172;
        public static int radioGroupTheme = 2131231173;
        public static int radioNumberOfPrints1 = 2131231174;
        public static int radioNumberOfPrints2 = 2131231175;
        public static int radioNumberOfPrints3 = 2131231176;
        public static int radioOrderAcceptModeAuto = 2131231177;
        public static int radioOrderAcceptModeManual = 2131231178;
        public static int radioPaperSize57mm = 2131231179;
        public static int radioPaperSize80mm = 2131231180;
        public static int radioThemeDark = 2131231181;
        public static int radioThemeLight = 2131231182;
        public static int recyclerViewPastOrders = 2131231185;
        public static int reportContainer = 2131231186;
        public static int rvOrders = 2131231195;
        public static int scrollView = 2131231204;
        public static int separatorLine = 2131231219;
        public static int spinnerAutoSound = 2131231237;
        public static int spinnerLineHeight = 2131231238;
        public static int statusLayout = 2131231255;
        public static int switchDelivery = 2131231261;
        public static int switchFontBold = 2131231262;
        public static int switchOrderAcceptMode = 2131231263;
        public static int switchPreOrder = 2131231264;
        public static int switchQRCode = 2131231265;
        public static int switchTableBooking = 2131231266;
        public static int switchTakeaway = 2131231267;
        public static int tvAppThemeLabel = 2131231314;
        public static int tvAppVersion = 2131231315;
        public static int tvApplicationLanguageLabel = 2131231316;
        public static int tvAutoSoundLabel = 2131231317;
        public static int tvCurrentVersion = 2131231318;
        public static int tvDate = 2131231319;
        public static int tvDeliveryLabel = 2131231320;
        public static int tvDeliveryStatus = 2131231321;
        public static int tvDialogTitle = 2131231322;
        public static int tvEndDateLabel = 2131231323;
        public static int tvEstimatedDeliveryTimeLabel = 2131231324;
        public static int tvEstimatedTakeawayTimeLabel = 2131231325;
        public static int tvEstimatedTimeSettings = 2131231326;
        public static int tvFontBoldLabel = 2131231327;
        public static int tvFontBoldStatus = 2131231328;
        public static int tvFontSizeLabel = 2131231329;
        public static int tvInstallVersionLabel = 2131231330;
        public static int tvInvoiceAmount = 2131231331;
        public static int tvInvoiceIdHeader = 2131231332;
        public static int tvInvoiceNumber = 2131231333;
        public static int tvLatestVersion = 2131231334;
        public static int tvLineHeightLabel = 2131231335;
        public static int tvLoading = 2131231336;
        public static int tvNewVersionLabel = 2131231337;
        public static int tvNoPrinterAvailable = 2131231338;
        public static int tvNotificationSoundLabel = 2131231339;
        public static int tvNumberOfPrintsLabel = 2131231340;
        public static int tvOrderAcceptModeLabel = 2131231341;
        public static int tvOrderAcceptModeStatus = 2131231342;
        public static int tvOrderId = 2131231343;
        public static int tvOrderIdHeader = 2131231344;
        public static int tvOrderType = 2131231345;
        public static int tvPaperSizeLabel = 2131231346;
        public static int tvPreOrderLabel = 2131231347;
        public static int tvPreOrderStatus = 2131231348;
        public static int tvPrinterIdLabel = 2131231349;
        public static int tvProgress = 2131231350;
        public static int tvQRCodeLabel = 2131231351;
        public static int tvQRCodeStatus = 2131231352;
        public static int tvResponse = 2131231353;
        public static int tvRestaurantPasswordLabel = 2131231354;
        public static int tvSaveStatus = 2131231355;
        public static int tvSelectPrinterLabel = 2131231356;
        public static int tvSequenceNo = 2131231357;
        public static int tvServiceOptions = 2131231358;
        public static int tvStartDateLabel = 2131231359;
        public static int tvStatus = 2131231360;
        public static int tvSummary = 2131231361;
        public static int tvSummaryLabel = 2131231362;
        public static int tvTableBookingLabel = 2131231363;
        public static int tvTableBookingStatus = 2131231364;
        public static int tvTakeawayLabel = 2131231365;
        public static int tvTakeawayStatus = 2131231366;
        public static int tvUpdateMessage = 2131231367;
        public static int tvUpdateTitle = 2131231368;
        public static int tvUpdateVersions = 2131231369;
        public static int tvVersionServer = 2131231370;

        private id() {
        }
    }

    public static final class drawable {
        public static int app_logo = 2131165303;
        public static int app_logo2 = 2131165304;
        public static int applogo = 2131165305;
        public static int appmainlogo = 2131165306;
        public static int button_background = 2131165317;
        public static int button_background_cancel = 2131165318;
        public static int button_background_green = 2131165319;
        public static int button_background_red = 2131165320;
        public static int button_background_white = 2131165321;
        public static int button_black_background = 2131165322;
        public static int button_generate_report = 2131165323;
        public static int button_help_support = 2131165324;
        public static int button_notification_section = 2131165325;
        public static int button_save_background = 2131165326;
        public static int button_select_sound_black = 2131165327;
        public static int button_update_download = 2131165328;
        public static int card_background = 2131165329;
        public static int date_box_background = 2131165330;
        public static int dialog_background = 2131165336;
        public static int divider_dotted = 2131165337;
        public static int header_gradient = 2131165338;
        public static int ic_arrow_back = 2131165339;
        public static int ic_calendar = 2131165341;
        public static int ic_check = 2131165348;
        public static int ic_eye = 2131165351;
        public static int ic_eye_off = 2131165352;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_menu = 2131165358;
        public static int ic_save = 2131165363;
        public static int ic_settings_device = 2131165365;
        public static int ic_settings_general = 2131165366;
        public static int ic_settings_language = 2131165367;
        public static int ic_settings_logout = 2131165368;
        public static int ic_settings_notification = 2131165369;
        public static int ic_settings_printer = 2131165370;
        public static int ic_settings_receipt = 2131165371;
        public static int ic_settings_report = 2131165372;
        public static int ic_settings_update = 2131165373;
        public static int ic_settings_website = 2131165374;
        public static int input_field_background = 2131165375;
        public static int logo_karvi_pro = 2131165376;
        public static int popup_status_border = 2131165450;
        public static int radio_button_custom = 2131165451;
        public static int settings_item_background = 2131165452;
        public static int spinner_background = 2131165453;
        public static int status_badge_accepted = 2131165454;
        public static int status_badge_cancelled = 2131165455;

        private drawable() {
        }
    }

    public static final class color {
        public static int app_background = 2131034141;
        public static int black = 2131034146;
        public static int button_nav_disabled = 2131034155;
        public static int button_nav_normal = 2131034156;
        public static int button_nav_pressed = 2131034157;
        public static int button_nav_selected = 2131034158;
        public static int button_nav_selected_stroke = 2131034159;
        public static int button_nav_stroke = 2131034160;
        public static int button_on_dark_text = 2131034161;
        public static int button_section_bg = 2131034162;
        public static int card_background = 2131034165;
        public static int card_stroke = 2131034166;
        public static int cream = 2131034171;
        public static int divider_color = 2131034214;
        public static int gray = 2131034219;
        public static int green = 2131034220;
        public static int header_background = 2131034221;
        public static int ic_launcher_background = 2131034224;
        public static int icon_tint = 2131034225;
        public static int input_background = 2131034226;
        public static int input_stroke = 2131034227;
        public static int orange = 2131034854;
        public static int orange_dark = 2131034855;
        public static int popup_background = 2131034856;
        public static int popup_stroke = 2131034857;
        public static int purple_200 = 2131034866;
        public static int purple_500 = 2131034867;
        public static int purple_700 = 2131034868;
        public static int radio_checked_bg = 2131034869;
        public static int radio_text = 2131034901;
        public static int radio_unchecked_bg = 2131034870;
        public static int save_button_bg = 2131034873;
        public static int select_sound_bg = 2131034878;
        public static int separator_color = 2131034879;
        public static int status_accepted_bg = 2131034880;
        public static int status_accepted_text = 2131034881;
        public static int status_active = 2131034882;
        public static int status_cancelled_bg = 2131034883;
        public static int status_cancelled_text = 2131034884;
        public static int status_inactive = 2131034885;
        public static int teal_200 = 2131034892;
        public static int teal_700 = 2131034893;
        public static int text_hint = 2131034894;
        public static int text_primary = 2131034895;
        public static int text_secondary = 2131034896;
        public static int version_yellow = 2131034899;
        public static int white = 2131034900;

        private color() {
        }
    }
}
