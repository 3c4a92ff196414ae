/*
 * Hosts MCHFragment over the whole window and lets it handle the back key first.
 */
package com.drataro.mch.ui.activity

import android.os.Bundle

import com.drataro.mch.ui.base.BaseActivity
import com.drataro.mch.ui.fragment.MCHFragment

class MainActivity : BaseActivity<Any, Any>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment only on a fresh start, because after recreation the fragment manager
        // restores it and adding again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, MCHFragment()).commitNow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as MCHFragment
        // The activity's default back handling runs only when the fragment reports that it did not
        // consume the key.
        if (!fragment.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
