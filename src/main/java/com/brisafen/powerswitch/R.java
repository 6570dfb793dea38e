package com.brisafen.powerswitch;

public final class R {

    public static final class color {
        public static int alert_bg = 2131034139;
        public static int bg_dark = 2131034146;
        public static int card_alert_bg = 2131034157;
        public static int card_bg = 2131034158;
        public static int divider = 2131034205;
        public static int neon_blue = 2131034863;
        public static int neon_green = 2131034864;
        public static int neon_orange = 2131034865;
        public static int neon_purple = 2131034866;
        public static int neon_red = 2131034867;
        public static int status_bar_color = 2131034884;
        public static int text_hint = 2131034891;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;
        public static int transparent = 2131034896;
        public static int white = 2131034897;

        private color() {
        }
    }

    public static final class drawable {
        public static int btn_neon_confirm = 2131165309;
        public static int btn_neon_outline = 2131165310;
        public static int btn_neon_primary = 2131165311;
        public static int h2_logo = 2131165321;
        public static int ic_check = 2131165329;
        public static int ic_power = 2131165340;
        public static int ic_power_alert = 2131165341;
        public static int ic_warning = 2131165343;

        private drawable() {
        }
    }

    public static final class font {
        public static int orbitron = 2131230720;
        public static int orbitron_bold = 2131230721;
        public static int orbitron_regular = 2131230722;

        private font() {
        }
    }

    public static final class id {
        public static int btnActivate = 2131296354;
        public static int btnDismiss = 2131296355;
        public static int btnFixPermissions = 2131296356;
        public static int cardBatteryMonitor = 2131296361;
        public static int cardStatus = 2131296362;
        public static int ivAlertIcon = 2131296489;
        public static int ivAlertLogo = 2131296490;
        public static int ivLogo = 2131296491;
        public static int ivStatusBattery = 2131296492;
        public static int ivStatusOverlay = 2131296493;
        public static int ivStatusService = 2131296494;
        public static int tvAlertInstruction = 2131296740;
        public static int tvAlertSubtitle = 2131296741;
        public static int tvAlertTitle = 2131296742;
        public static int tvAppName = 2131296743;
        public static int tvBatteryMonitorStatus = 2131296744;
        public static int tvProtectionBanner = 2131296745;
        public static int tvStatusBattery = 2131296746;
        public static int tvStatusOverlay = 2131296747;
        public static int tvStatusService = 2131296748;
        public static int tvTagline = 2131296749;
        public static int tvWebsite = 2131296750;
        public static int viewBatteryDot = 2131296757;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int alert_overlay = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alert_sound = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int alert_icon_desc = 2131820571;
        public static int alert_instruction = 2131820572;
        public static int alert_instruction_battery = 2131820573;
        public static int alert_subtitle = 2131820574;
        public static int alert_subtitle_battery = 2131820575;
        public static int alert_title = 2131820576;
        public static int alert_title_battery = 2131820577;
        public static int app_name = 2131820579;
        public static int banner_not_protected = 2131820581;
        public static int banner_protected = 2131820582;
        public static int battery_monitor_active = 2131820583;
        public static int battery_monitor_desc = 2131820584;
        public static int battery_monitor_header = 2131820585;
        public static int btn_activate = 2131820592;
        public static int btn_confirm_dismiss = 2131820593;
        public static int btn_confirm_dismiss_battery = 2131820594;
        public static int btn_fix_permissions = 2131820595;
        public static int btn_protection_active = 2131820596;
        public static int footer_developer = 2131820613;
        public static int footer_free = 2131820614;
        public static int footer_website = 2131820615;
        public static int how_it_works_body = 2131820617;
        public static int how_it_works_title = 2131820618;
        public static int logo_desc = 2131820621;
        public static int notification_text_alert = 2131820722;
        public static int notification_text_battery_full = 2131820723;
        public static int notification_text_idle = 2131820724;
        public static int notification_title = 2131820725;
        public static int status_battery_missing = 2131820738;
        public static int status_battery_ok = 2131820739;
        public static int status_card_header = 2131820740;
        public static int status_icon_desc = 2131820741;
        public static int status_overlay_missing = 2131820742;
        public static int status_overlay_ok = 2131820743;
        public static int status_service_missing = 2131820744;
        public static int status_service_ok = 2131820745;
        public static int tagline = 2131820746;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PowerSwitch = 2131886705;
        public static int Theme_PowerSwitch_Alert = 2131886706;
        public static int Theme_PowerSwitch_Splash = 2131886707;
        public static int Widget_PowerSwitch_Button = 2131887198;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
