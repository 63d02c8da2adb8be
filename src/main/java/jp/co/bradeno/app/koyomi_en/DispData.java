/*
 * Gives the shared display record a name in the English edition's package, unchanged.
 */
package jp.co.bradeno.app.koyomi_en;

public class DispData extends jp.co.bradeno.app.koyomi.DispData {
}
