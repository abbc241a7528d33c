/*
 * Single callback for activity results, which LoginActivity routes by request code.
 */
package com.ralverio.untildawn;

import android.content.Intent;

public interface CompanionInterface {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
