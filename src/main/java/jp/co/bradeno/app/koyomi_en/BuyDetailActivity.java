/*
 * Puts the shared purchase screen in this package, so the extra it reads is koyomi_en.BUY.
 */
package jp.co.bradeno.app.koyomi_en;

public class BuyDetailActivity extends jp.co.bradeno.app.koyomi.BuyDetailActivity {
}
