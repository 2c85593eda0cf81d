package co.garlador.megacoolunity;

public final class R {
    public static final class xml {
        public static final int garlador_paths = 0x7f060001;
    }
    public static final class style {
        public static final int Theme_Transparent = 0x7f0a016d;
    }
    public static final class string {
        public static final int garlador_app_identifier = 0x7f0700f1;
        public static final int garlador_app_scheme = 0x7f0700f2;
        public static final int garlador_link_domain = 0x7f0700f8;
    }
}
