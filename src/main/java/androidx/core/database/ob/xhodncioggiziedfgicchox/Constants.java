/*
 * Holds two fixed integer constants and contains no logic.
 */
package androidx.core.database.ob.xhodncioggiziedfgicchox;

public final class Constants {
    public static final int FIRST_VALUE = 1470152268;
    public static final int SECOND_VALUE = -496109990;
}
