/*
 * Gives the shared link rectangle a name in the English edition's package, unchanged.
 */
package jp.co.bradeno.app.koyomi_en;

public class LinkData extends jp.co.bradeno.app.koyomi.LinkData {
}
