package mx.elvarix.contrave;

/** Identificadores de recursos. */
public final class R {
    public static final class mipmap { public static final int ic_launcher = 0x7f010000; }
    public static final class style { public static final int Tema = 0x7f020000; }
}
