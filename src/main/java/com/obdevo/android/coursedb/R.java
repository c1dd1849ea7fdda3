package com.obdevo.android.coursedb;

public final class R {
    public static final class array {
        public static final int course_type=0x7f050002;
        public static final int distance_km=0x7f050001;
        public static final int distance_mile=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bar=0x7f020000;
        public static final int camera=0x7f020001;
        public static final int cameraoff=0x7f020002;
        public static final int cameraon=0x7f020003;
        public static final int gear=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int iconbackground=0x7f020007;
        public static final int icongradient=0x7f020008;
        public static final int magnify=0x7f020009;
        public static final int magnifying_glass=0x7f02000a;
        public static final int marker_green=0x7f02000b;
        public static final int marker_red=0x7f02000c;
        public static final int radiocenter=0x7f02000d;
        public static final int radiocenteroff=0x7f02000e;
        public static final int radiocenteron=0x7f02000f;
        public static final int radioleft=0x7f020010;
        public static final int radioleftoff=0x7f020011;
        public static final int radiolefton=0x7f020012;
        public static final int radioright=0x7f020013;
        public static final int radiorightoff=0x7f020014;
        public static final int radiorighton=0x7f020015;
        public static final int rotatelock=0x7f020016;
        public static final int rotatelockoff=0x7f020017;
        public static final int rotatelockon=0x7f020018;
        public static final int splash=0x7f020019;
        public static final int toolbar=0x7f02001a;
        public static final int uploaded=0x7f02001b;
        public static final int uploadfail=0x7f02001c;
        public static final int uploading=0x7f02001d;
    }
    public static final class id {
        public static final int camera=0x7f080010;
        public static final int course_type=0x7f080015;
        public static final int distance=0x7f080013;
        public static final int hometoolbar=0x7f080008;
        public static final int list=0x7f080009;
        public static final int listbutton=0x7f08000c;
        public static final int listmap=0x7f080007;
        public static final int listmapseg=0x7f08000b;
        public static final int lockrotate=0x7f080011;
        public static final int map=0x7f08000a;
        public static final int optionbutton=0x7f080006;
        public static final int optioncurrent=0x7f080014;
        public static final int optiontext=0x7f080005;
        public static final int searchbar=0x7f080002;
        public static final int searchbutton=0x7f080004;
        public static final int searchedit=0x7f080003;
        public static final int segments=0x7f08000f;
        public static final int splashscreen=0x7f080012;
        public static final int switcher=0x7f080000;
        public static final int title=0x7f080001;
        public static final int toolbar=0x7f08000e;
        public static final int webview=0x7f08000d;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int prefs=0x7f030001;
    }
    public static final class raw {
        public static final int error=0x7f040000;
    }
    public static final class string {
        public static final int CookieDomain=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int buttonList=0x7f060003;
        public static final int buttonMap=0x7f060004;
        public static final int cancel=0x7f060005;
        public static final int cannotConnect=0x7f060006;
        public static final int dbPath=0x7f060002;
        public static final int notFound=0x7f060014;
        public static final int prefsCurrent=0x7f060007;
        public static final int prefsFound=0x7f060008;
        public static final int prefsHint=0x7f060009;
        public static final int prefsMe=0x7f06000a;
        public static final int prefsNear=0x7f06000b;
        public static final int prefsNotFound=0x7f06000c;
        public static final int prefsShow=0x7f06000d;
        public static final int prefsTitleAnywhere=0x7f060011;
        public static final int prefsTitleNear=0x7f06000e;
        public static final int prefsTitlePrivateAnywhere=0x7f060013;
        public static final int prefsTitlePrivateNear=0x7f060010;
        public static final int prefsTitlePublicAnywhere=0x7f060012;
        public static final int prefsTitlePublicNear=0x7f06000f;
        public static final int searchHint=0x7f060015;
        public static final int searching=0x7f060016;
        public static final int uploadFailed=0x7f060019;
        public static final int uploadOngoing=0x7f060017;
        public static final int uploadSuccess=0x7f060018;
    }
    public static final class style {
        public static final int iconstyle=0x7f070000;
        public static final int radiostyle=0x7f070001;
    }
}
