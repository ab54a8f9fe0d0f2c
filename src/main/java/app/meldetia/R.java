package app.meldetia;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040020;
        public static int ic_notify = 0x7f040021;
        public static int tbtn_bg = 0x7f040034;
        public static int wbtn_bg = 0x7f040035;
        public static int widget_bg = 0x7f040036;

        private drawable() {}
    }

    public static final class color {
        public static int brand = 0x7f020002;

        private color() {}
    }

    public static final class style {
        public static int Clear = 0x7f0b0000;
        public static int TBtn = 0x7f0b0003;
        public static int WBtn = 0x7f0b0009;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class id {
        public static int bFather = 0x7f05002b;
        public static int bHome = 0x7f05002c;
        public static int bWallet = 0x7f05002d;
        public static int bar = 0x7f05002e;
        public static int empty = 0x7f05004b;
        public static int head = 0x7f050050;
        public static int list = 0x7f05005e;
        public static int lv = 0x7f05005f;
        public static int root = 0x7f05006d;
        public static int sub = 0x7f05006f;
        public static int tAsked = 0x7f050070;
        public static int tAssign = 0x7f050071;
        public static int tCheck = 0x7f050072;
        public static int tPlus = 0x7f050073;
        public static int todoBar = 0x7f050085;
        public static int wBar = 0x7f050089;
        public static int wBody = 0x7f05008a;
        public static int wCheck = 0x7f05008b;
        public static int wHead = 0x7f05008c;
        public static int wHeadCount = 0x7f05008d;
        public static int wHeadText = 0x7f05008e;
        public static int wNow = 0x7f05008f;
        public static int wSub = 0x7f050090;
        public static int wText = 0x7f050091;
        public static int wTime = 0x7f050092;
        public static int wTitle = 0x7f050093;

        private id() {}
    }

    public static final class layout {
        public static int widget = 0x7f07000d;
        public static int widget_item = 0x7f07000e;

        private layout() {}
    }

    public static final class string {
        public static int widget_desc = 0x7f0a0023;
        public static int write_short = 0x7f0a0026;

        private string() {}
    }

    public static final class xml {
        public static int rpg_files = 0x7f0d0004;
        public static int shortcuts = 0x7f0d0005;
        public static int widget_info = 0x7f0d0008;

        private xml() {}
    }
}
