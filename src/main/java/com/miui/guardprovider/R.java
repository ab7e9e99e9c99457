package com.miui.guardprovider;

public final class R {

    public static final class dimen {
        public static final int padding_large=0x7f050002;
        public static final int padding_medium=0x7f050001;
        public static final int padding_small=0x7f050000;
    }

    public static final class attr {
    }

    public static  final class array {
        public static final int avast_string_info=0x7f070002;
        public static final int avl_string_info=0x7f070001;
        public static final int tencent_string_info=0x7f070000;
	}

    public static  final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }

    public static final class id {
        public static final int button1=0x7f090001;
        public static final int menu_settings=0x7f090002;
        public static final int textView1=0x7f090000;
    }

    public static final class layout {
        public static final int activity_main=0x7f030000;
    }

    public static final class menu {
        public static final int activity_main=0x7f080000;
    }

    public static final class string {
        public static final int AVL=0x7f040006;
        public static final int Avast=0x7f040008;
        public static final int DesAVL=0x7f04000a;
        public static final int DesAvast=0x7f04000c;
        public static final int DesMi=0x7f04000b;
        public static final int DesTencent=0x7f040009;
        public static final int Mi=0x7f040007;
        public static final int Tencent=0x7f040005;
        public static final int app_name=0x7f040001;
        public static final int avast_dialog_cloudscan=0x7f04001c;
        public static final int avast_dialog_dbupdate=0x7f04001d;
        public static final int avast_dialog_header=0x7f04001a;
        public static final int avast_dialog_policy=0x7f04001b;
        public static final int avast_dialog_title=0x7f040019;
        public static final int avast_dialog_url=0x7f04001e;
        public static final int avast_virus_type_adware_description=0x7f04001f;
        public static final int avast_virus_type_cryportor_description=0x7f040020;
        public static final int avast_virus_type_dropper_description=0x7f040021;
        public static final int avast_virus_type_exploit_description=0x7f040022;
        public static final int avast_virus_type_heuristic_description=0x7f040023;
        public static final int avast_virus_type_joke_description=0x7f040024;
        public static final int avast_virus_type_pup_description=0x7f040025;
        public static final int avast_virus_type_rootkit_description=0x7f040026;
        public static final int avast_virus_type_spyware_description=0x7f040027;
        public static final int avast_virus_type_suspicious_description=0x7f040028;
        public static final int avast_virus_type_tool_description=0x7f040029;
        public static final int avast_virus_type_trjan_description=0x7f04002a;
        public static final int avast_virus_type_unknown_description=0x7f04002b;
        public static final int avast_virus_type_worm_description=0x7f04002c;
        public static final int avl_dialog_cloudscan=0x7f040016;
        public static final int avl_dialog_dbupdate=0x7f040017;
        public static final int avl_dialog_header=0x7f040014;
        public static final int avl_dialog_policy=0x7f040015;
        public static final int avl_dialog_title=0x7f040013;
        public static final int avl_dialog_url=0x7f040018;
        public static final int default_sdcard_volume_path=0x7f040000;
        public static final int hello_world=0x7f040002;
        public static final int menu_settings=0x7f040003;
        public static final int tencent_dialog_cloudscan=0x7f040010;
        public static final int tencent_dialog_dbupdate=0x7f040011;
        public static final int tencent_dialog_header=0x7f04000e;
        public static final int tencent_dialog_policy=0x7f04000f;
        public static final int tencent_dialog_title=0x7f04000d;
        public static final int tencent_dialog_url=0x7f040012;
        public static final int title_activity_main=0x7f040004;
    }

    public static  final class style {
        public static final int AppTheme=0x7f060000;
        public static final int Theme_Transparent=0x7f060001;
    }

}
