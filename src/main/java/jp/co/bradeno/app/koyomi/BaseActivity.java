/*
 * Common base for the activities of both editions; it adds nothing to AppCompatActivity.
 */
package jp.co.bradeno.app.koyomi;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
