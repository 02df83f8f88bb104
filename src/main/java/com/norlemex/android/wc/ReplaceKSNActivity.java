/*
 * Forwards at once to VerifyKSNActivity with the extra "use" set to 1, then finishes so it does
 * not stay on the back stack.
 */
package com.norlemex.android.wc;

import android.content.Intent;
import android.os.Bundle;

public class ReplaceKSNActivity extends ItronUIBaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = new Intent(this, VerifyKSNActivity.class);
    intent.putExtra("use", 1);
    startActivity(intent);
    finish();
  }
}
