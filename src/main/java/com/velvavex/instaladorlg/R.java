package com.velvavex.instaladorlg;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int alfa_marca = 0x7f050000;
        public static int alfa_sello = 0x7f050001;
        public static int paso_abrir = 0x7f050015;
        public static int paso_activar = 0x7f050016;
        public static int paso_apodo = 0x7f050017;
        public static int paso_apps = 0x7f050018;
        public static int paso_buscar = 0x7f050019;
        public static int paso_codigo = 0x7f05001a;
        public static int paso_formulario = 0x7f05001b;
        public static int paso_instalar = 0x7f05001c;
        public static int paso_keyserver = 0x7f05001d;
        public static int paso_passphrase = 0x7f05001e;
        public static int paso_reiniciar = 0x7f05001f;
        public static int paso_terminos = 0x7f050020;
        public static int qr_play_store = 0x7f050021;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_AlfaLg = 0x7f0b0008;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }
}
