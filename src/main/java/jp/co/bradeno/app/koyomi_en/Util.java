/*
 * Exposes the shared static helpers under the English edition's package, unchanged.
 */
package jp.co.bradeno.app.koyomi_en;

public class Util extends jp.co.bradeno.app.koyomi.Util {
}
