package it.gardevel.mt.terredimantova2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
