/*
 * A presenter that only holds a reference to its activity.
 */
package com.drataro.mch.ui.presenter

import com.drataro.mch.ui.base.BaseActivity

class DappsFgPresenter(val activity: BaseActivity<*, *>)
