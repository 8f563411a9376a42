package net.selnodor.ht;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034315;
        public static int purple_500 = 2131034316;
        public static int purple_700 = 2131034317;
        public static int teal_200 = 2131034331;
        public static int teal_700 = 2131034332;
        public static int white = 2131034339;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165314;
        public static int ic_launcher_foreground = 2131165315;
        public static int ic_printer = 2131165320;
        public static int placeholder = 2131165355;

        private drawable() {}
    }

    public static final class id {
        public static int action_settings = 2131230784;
        public static int btnConnect = 2131230819;
        public static int btnDisconnect = 2131230820;
        public static int btnRetry = 2131230821;
        public static int btnSelectPaperSize = 2131230822;
        public static int btnSelectPrinter = 2131230823;
        public static int btnTestPrint = 2131230824;
        public static int layoutError = 2131230954;
        public static int listViewPrinters = 2131230962;
        public static int progressBar = 2131231052;
        public static int toolbar = 2131231164;
        public static int tvConnectionStatus = 2131231180;
        public static int tvPaperSize = 2131231181;
        public static int tvPrinterAddress = 2131231182;
        public static int tvPrinterName = 2131231183;
        public static int webView = 2131231198;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int dialog_select_printer = 2131427374;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main = 2131492864;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int change_paper_size = 2131689513;
        public static int choose_print_method = 2131689518;
        public static int connect_printer = 2131689540;
        public static int connection_error_message = 2131689541;
        public static int disconnect_printer = 2131689544;
        public static int no_printer_selected = 2131689683;
        public static int paper_size_58mm = 2131689685;
        public static int paper_size_80mm = 2131689686;
        public static int paper_size_label = 2131689687;
        public static int paper_size_title = 2131689688;
        public static int print_pdf_system = 2131689694;
        public static int print_thermal_bluetooth = 2131689695;
        public static int printer_status_label = 2131689696;
        public static int retry = 2131689699;
        public static int select_paired_printer = 2131689701;
        public static int select_printer = 2131689702;
        public static int settings_title = 2131689704;
        public static int status_connected = 2131689710;
        public static int status_disconnected = 2131689711;
        public static int test_print = 2131689715;

        private string() {}
    }

    public static final class style {
        public static int Theme_HotTools = 2131755429;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
